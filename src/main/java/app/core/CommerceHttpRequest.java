/*
 * Immutable HTTP request value: method, URI, header map and optional body. Equality compares all
 * four fields; hashCode combines them in the same order with the factor 31.
 */
package app.core;

import java.net.URI;
import java.util.Map;

public final class CommerceHttpRequest {
    public final String body;
    public final Map headers;
    public final String method;
    public final URI url;

    public CommerceHttpRequest(String method, URI url, Map headers, String body) {
        // Only headers gets this check; method, url and body are stored as given.
        MediaUtil.checkParameterNotNull(headers, "headers");
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CommerceHttpRequest)) {
            return false;
        }
        CommerceHttpRequest commerceHttpRequest = (CommerceHttpRequest) obj;
        return MediaUtil.objectsEqual(this.method, commerceHttpRequest.method) && MediaUtil.objectsEqual(this.url, commerceHttpRequest.url) && MediaUtil.objectsEqual(this.headers, commerceHttpRequest.headers) && MediaUtil.objectsEqual(this.body, commerceHttpRequest.body);
    }

    public final int hashCode() {
        // method and url are dereferenced directly, so hashCode needs both non-null. A null body
        // contributes 0.
        int methodHash = this.method.hashCode() * 31;
        int urlHash = this.url.hashCode() + methodHash;
        int headersHash = (urlHash * 31) + this.headers.hashCode();
        String body = this.body;
        return (headersHash * 31) + (body != null ? body.hashCode() : 0);
    }

    public final String toString() {
        return "CommerceHttpRequest(method=" + this.method + ", url=" + this.url + ", headers=" + this.headers + ", body=" + this.body + ')';
    }
}
