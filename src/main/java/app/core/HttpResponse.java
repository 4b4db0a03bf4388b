/*
 * Keeps a status code, reason phrase and body; serialize turns them into the complete response
 * text, headers included.
 */
package app.core;

import java.nio.charset.StandardCharsets;

/** A JSON answer on the Windows control port; the connection closes after it. */
public final class HttpResponse {
    public final int status;
    public final String reason;
    public final String body;

    public HttpResponse(int status, String reason, String body) {
        this.status = status;
        this.reason = reason;
        this.body = body;
    }

    public final String serialize() {
        // Content-Length counts the body's UTF-8 bytes, not its characters: {"a":"é"} is 9
        // characters but 10 bytes, so 10 is sent.
        int length = this.body.getBytes(StandardCharsets.UTF_8).length;
        return "HTTP/1.1 " + this.status + " " + this.reason + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Connection: close\r\n"
                + "\r\n"
                + this.body;
    }
}
