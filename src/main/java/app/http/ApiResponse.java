/*
 * Immutable pair set once in the constructor. When ApiCall builds it the body is never null,
 * because ApiCall substitutes an empty string.
 */
package app.http;

/**
 * An HTTP answer: its status code and its body text (the error body for a failing status).
 */
public class ApiResponse {
    private final int code;
    private final String body;

    public ApiResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
