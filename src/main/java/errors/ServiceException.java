/*
 * ApiException subtype built only from an explicit code and message.
 */
package errors;

public class ServiceException extends ApiException {
    public ServiceException(int code, String message) {
        super(code, message);
    }
}
