/*
 * Checked exception carrying a numeric error code and a message, given by the caller or looked up
 * in AppConfig's table for the code. resolveMessage instead reads the translated ERRORS strings
 * for a context.
 */
package errors;

import android.content.Context;

import app.config2.LocalizationUtils;
import app.core.StringUtils;

public class ApiException extends Exception {
    int code;
    String message;

    public ApiException(int code) {
        this.code = code;
        this.message = AppConfig.lookupMessage(code);
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Tries ERROR_<code> (code 302 gives ERROR_302), then ERROR_0, then a fixed English text,
     * moving on whenever a lookup is empty.
     */
    public String resolveMessage(Context context) {
        String str = LocalizationUtils.getTranslatedString(context, "ERRORS", "ERROR_" + code);
        if (StringUtils.isEmpty(str))
            str = LocalizationUtils.getTranslatedString(context, "ERRORS", "ERROR_0");
        if (StringUtils.isEmpty(str))
            str = "Unspecified error occurred.";

        return str;
    }

    public ApiException(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
