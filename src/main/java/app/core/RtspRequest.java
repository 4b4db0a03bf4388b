package app.core;

import java.util.Map;

/** One RTSP or HTTP request: method, URI, protocol version, headers and body. */
public final class RtspRequest {
    public final String method;
    public final String uri;
    public final String version;
    public final Map<String, String> headers;
    public final byte[] body;

    public RtspRequest(String method, String uri, String version, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.version = version;
        this.headers = headers;
        this.body = body;
    }

    /** Header names match in any letter case; null when absent. */
    public final String getHeader(String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public final String header(String name) {
        return getHeader(name);
    }
}
