package app.core;

/**
 * One HTTP answer: status code and body text (empty when there was none).
 */
public final class CommerceHttpResponse {
    public final int statusCode;
    public final String body;

    public CommerceHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
