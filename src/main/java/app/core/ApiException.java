package app.core;

/**
 * A commerce or licence server answer outside 2xx: the HTTP status, and the error code and request
 * id from the JSON error body when it had them.
 */
public final class ApiException extends RuntimeException {
    public final int statusCode;
    public final String code;
    /** The same value as code, under the name some callers read. */
    public final String errorCode;
    public final String requestId;

    public ApiException(int statusCode, String code, String requestId) {
        super("Commerce API error " + statusCode + (code != null ? " " + code : ""));
        this.statusCode = statusCode;
        this.code = code;
        this.errorCode = code;
        this.requestId = requestId;
    }
}
