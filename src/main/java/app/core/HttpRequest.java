package app.core;

import java.util.Map;

/** One request on the Windows control port: method, path, lower-cased headers and body. */
public final class HttpRequest {
    public final String method;
    public final String path;
    public final Map<String, String> headers;
    public final String body;

    public HttpRequest(String method, String path, Map<String, String> headers, String body) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
    }
}
