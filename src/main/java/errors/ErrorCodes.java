/*
 * Named integer error codes used as keys into AppConfig's tables; all but the last two are mutable
 * static fields rather than constants.
 */
package errors;

public abstract class ErrorCodes {

    /**
     * Code 0 is the key both AppConfig lookups return for unknown codes.
     */
    public static int unspecified = 0;

    public static int code15 = 15;
    public static int code100 = 100;
    public static int code102 = 102;
    public static int code103 = 103;
    public static int code104 = 104;
    public static int code105 = 105;

    public static int code200 = 200;
    public static int code201 = 201;

    public static int code301 = 301;
    public static int code302 = 302;
    public static int code303 = 303;

    public static int code307 = 307;

    // HTTP statuses of a request refused for its token: expired (403) or missing / invalid (401).
    public static final int SESSION_EXPIRED = 403;
    public static final int UNAUTHORIZED = 401;
}
