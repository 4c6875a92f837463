/*
 * Exception for an error code; its message is the first non-null among AppConfig's primary text
 * for the code, the default text for the code, and the default unspecified text.
 */
package errors;

public class HttpStatusException extends Exception {

    int code;
    String message;

    public HttpStatusException(int code) {
        this.code = code;
        message = AppConfig.lookupMessage(code);
        if (message == null)
            message = AppConfig.lookupDefaultMessage(code);
        if (message == null)
            message = AppConfig.lookupDefaultMessage(ErrorCodes.unspecified);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
