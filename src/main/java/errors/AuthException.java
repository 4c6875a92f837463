/*
 * Carries an app error code together with the text AppConfig.lookupMessage gives for it, which
 * becomes both the exception's message and what getErrorMessage returns.
 */
package errors;

/**
 * A sign-in refusal with an app error code (100: the username or password is not known), as the
 * login and reset screens show it. Its message is the ERRORS text of that code.
 */
public class AuthException extends Exception {
    int code;
    String message;

    public AuthException(int code) {
        super(AppConfig.lookupMessage(code));
        this.code = code;
        this.message = AppConfig.lookupMessage(code);
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
