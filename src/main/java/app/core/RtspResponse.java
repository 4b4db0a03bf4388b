/*
 * Holds a status response and turns it into wire bytes for a given request. The constructors
 * require non-null fields, and serialize builds the status line and headers as ISO-8859-1 text,
 * then appends the raw body. equals, hashCode and toString cover all four fields.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** RTSP response: status code, reason phrase, headers and body. */
public final class RtspResponse {
    public final int statusCode;

    public final String reason;

    public final Map<String, String> headers;

    public final byte[] body;

    public RtspResponse(int statusCode, String reason, Map<String, String> headers, byte[] body) {
        MediaUtil.checkParameterNotNull(reason, "reason");
        MediaUtil.checkParameterNotNull(headers, "headers");
        MediaUtil.checkParameterNotNull(body, "body");
        this.statusCode = statusCode;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
    }

    /** Uses empty headers when bit 4 of {@code defaultMask} is set; the body is always empty. */
    public RtspResponse(int statusCode, String reason, Map<String, String> headers, int defaultMask) {
        // For example, a mask of 4 drops the passed headers even when they are non-empty, while a
        // mask of 0 keeps them.
        this(statusCode, reason, (defaultMask & 4) != 0? EmptyHeaders.EMPTY: headers, new byte[0]);
    }

    /** Serializes the status line, headers and body; the protocol version follows the request. */
    public final byte[] serialize(RtspRequest request) throws IOException {
        MediaUtil.checkParameterNotNull(request, "request");
        // A request whose version starts with HTTP/1.1 gets an HTTP/1.1 status line; any other
        // version is answered as RTSP/1.0.
        String protoToWrite = StringMatcher.startsWith(request.version, "HTTP/1.1")? "HTTP/1.1": "RTSP/1.0";
        LinkedHashMap<String, String> outHeaders = new LinkedHashMap<>();
        // The request's CSeq is echoed first so the reply pairs with its request; the header is
        // left out when the request has none.
        String cseq = request.getHeader("cseq");
        if (cseq != null) {
            outHeaders.put("CSeq", cseq);
        }
        outHeaders.put("Server", "RECEIVER/0.1");
        // Own headers are added after the defaults, so an exact-case Server or CSeq key replaces
        // the default value but keeps its earlier position in the LinkedHashMap. Content-Length is
        // put last and always reflects the actual body size, overriding any value the caller
        // supplied.
        outHeaders.putAll(headers);
        outHeaders.put("Content-Length", String.valueOf(body.length));

        StringBuilder sb = new StringBuilder();
        sb.append(protoToWrite).append(' ').append(statusCode).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, String> e : outHeaders.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        String str = sb.toString();
        MediaUtil.checkNotNullNamed(str, "toString(...)");

        // ISO-8859-1 uses one byte per character, so the header's byte length equals its string
        // length.
        Charset charset = StandardCharsets.ISO_8859_1;
        byte[] header = InlineHelpers.encodeChecked(charset, "ISO_8859_1", str, charset, "getBytes(...)");
        ByteArrayOutputStream out = new ByteArrayOutputStream(header.length+body.length);
        out.write(header);
        out.write(body);
        byte[] encodedReason = out.toByteArray();
        MediaUtil.checkNotNullNamed(encodedReason, "toByteArray(...)");
        return encodedReason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof RtspResponse)) { return false; }

        RtspResponse that = (RtspResponse)other;
        if (statusCode != that.statusCode) { return false; }
        if (!MediaUtil.objectsEqual(reason, that.reason)) { return false; }
        if (!MediaUtil.objectsEqual(headers, that.headers)) { return false; }
        if (!MediaUtil.objectsEqual(body, that.body)) { return false; }

        return true;
    }

    @Override
    public final int hashCode() {
        int hash = statusCode * 31;
        hash = InlineHelpers.hashCombine(reason, hash, 31);
        hash = (headers.hashCode() + hash) * 31;
        // The 31-multiplier pattern runs over statusCode, reason, headers and body, with the body
        // hashed by content.
        return Arrays.hashCode(body) + hash;
    }

    @Override
    public final String toString() {
        String str = "RtspResponse(statusCode=" + statusCode + ", reason=" + reason + ", headers=" + headers + ", body=" + Arrays.toString(body) + ")";
        return str;
    }
}
