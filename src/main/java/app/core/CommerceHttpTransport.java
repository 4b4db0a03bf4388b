/*
 * Performs one blocking HTTP exchange for a CommerceHttpRequest. execute opens a connection,
 * applies timeouts and headers, writes an optional body, then reads the success or error stream
 * through readText. Each call opens and disconnects its own connection and uses no cache.
 */
package app.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends one commerce or update request over HTTPS and returns status and body. JSON bodies are
 * sent as UTF-8; redirects are not followed, so a request never leaves its origin.
 */
public class CommerceHttpTransport {
    /**
     * Applied separately to connecting and to each read.
     */
    public static final int TIMEOUT_MS = 15_000;
    public final Context context;

    public CommerceHttpTransport(Context context) {
        this.context = context;
    }

    public CommerceHttpResponse execute(CommerceHttpRequest request) throws IOException {
        URL url = request.url.toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // A 3xx is returned as is, with its status and body.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.method);
            connection.setRequestProperty("Accept", "application/json");
            // Request headers are set after Accept, so one named Accept replaces the default;
            // setRequestProperty keeps the last value per name.
            Iterator it = request.headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry header = (Map.Entry) it.next();
                connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
            }
            if (request.body != null) {
                byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Set after the request headers, so it wins over a caller's Content-Type; the
                // fixed length counts UTF-8 bytes, e.g. "é" counts 2.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int statusCode = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null; the body is
            // then empty.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new CommerceHttpResponse(statusCode, in == null ? "" : readText(in));
        } finally {
            connection.disconnect();
        }
    }

    public static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Bytes are gathered first and decoded once, so a multi-byte character split across
            // two reads still decodes.
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
