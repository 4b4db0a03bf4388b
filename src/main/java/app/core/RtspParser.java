/*
 * Reads one request from a blocking stream: first the request line, then header lines up to the
 * first empty one, then exactly Content-Length body bytes. readLine takes one byte at a time and
 * the body loop stops at the stated length. No byte past the request is consumed, so the next
 * request on the same connection can be parsed by a later call. Structural errors raise
 * MalformedRequestException.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/** Reads one RTSP/HTTP request (request line, headers, Content-Length body) from a stream. */
public final class RtspParser {
    private RtspParser() {
    }

    /** Returns null when the stream ends before the first byte of a request. */
    public static RtspRequest parse(InputStream input) throws IOException {
        String requestLine = readLine(input);
        // Blank lines between requests are skipped.
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(input);
        }
        if (requestLine == null) {
            return null;
        }
        // A limit of -1 keeps trailing empty strings, so "GET / " gives an empty third part and is
        // rejected; "OPTIONS * RTSP/1.0" gives three non-empty parts.
        String[] parts = requestLine.split(" ", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new MalformedRequestException("Malformed request line");
        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        while (true) {
            String line = readLine(input);
            if (line == null) {
                throw new MalformedRequestException("Request ended inside the headers");
            }
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            // This rejects lines with no colon and lines whose name is empty; a repeated name
            // overwrites the earlier value but keeps its first position.
            if (colon <= 0) {
                throw new MalformedRequestException("Malformed header line");
            }
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        // A request without a body is built only so getHeader can do its case-insensitive lookup;
        // the real request is built again below with the body.
        RtspRequest head = new RtspRequest(parts[0], parts[1], parts[2], headers, new byte[0]);
        String lengthText = head.getHeader("content-length");
        int length = 0;
        if (lengthText != null) {
            try {
                length = Integer.parseInt(lengthText);
            } catch (NumberFormatException e) {
                throw new MalformedRequestException("Malformed Content-Length");
            }
            if (length < 0) {
                throw new MalformedRequestException("Malformed Content-Length");
            }
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The buffer is capped at 8192 bytes, so a length of 20000 is read in chunks such as 8192,
        // 8192 and 3616; a length of 0 gives an empty buffer and skips the loop.
        byte[] chunk = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length) {
            // read may return fewer bytes than requested, so progress is counted from n and not
            // from the request size.
            int n = input.read(chunk, 0, Math.min(chunk.length, length - read));
            if (n < 0) {
                throw new MalformedRequestException("Request ended inside the body");
            }
            received.write(chunk, 0, n);
            read += n;
        }
        byte[] body = received.toByteArray();
        return new RtspRequest(parts[0], parts[1], parts[2], headers, body);
    }

    /** One line without its CR LF (or LF); null at end of input before any byte. */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        boolean any = false;
        // A final line with no newline is still returned; only zero bytes read gives null.
        while ((b = input.read()) != -1) {
            any = true;
            if (b == '\n') {
                break;
            }
            line.write(b);
        }
        if (!any) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error.
        String text = line.toString(StandardCharsets.ISO_8859_1.name());
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
