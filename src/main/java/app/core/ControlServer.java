/*
 * Manages the life of an HTTP control endpoint and answers its requests. start binds the socket,
 * draws a new PIN, creates the executor and launches a daemon accept thread; close undoes each
 * step and clears the published PIN. The running flag makes both calls repeatable: a second start
 * returns the bound port and a second close returns at once. parseRequest turns a reader into an
 * HttpRequest and handleRequest maps it to an HttpResponse, drawing UDP ports from freeUdpPort and
 * the session key from the same SecureRandom as the PIN.
 */
package app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * The Windows receiver's LAN-only control server. A sender pairs with POST /pair and a JSON body
 * {"pin", "name", "mime_type", "width", "height", "fps", "audio", "cursor"}; with the right PIN
 * the request goes to the approval prompt and the answer carries the UDP ports and the 32-byte
 * key (base64) the stream activity will use. POST /stop {"session_id"} finishes that session's
 * activity. Errors answer {"error": code}.
 */
public final class ControlServer implements AutoCloseable {
    /**
     * Control TCP port tried first; start reports whatever port the socket actually holds.
     */
    public static final int PREFERRED_PORT = 55000;
    /**
     * Preferred UDP video port; audio and cursor try the next two, 55101 and 55102.
     */
    public static final int VIDEO_PORT = 55100;

    public final Function0 localAddress;
    public final BiTransform approval;
    public final Function1 stopSession;
    public final Function0 receivingAllowed;
    /**
     * Set by start and cleared by close; getAndSet in close lets only one caller run the teardown.
     */
    public final AtomicBoolean running;
    public final SecureRandom random;

    /**
     * Six-digit PIN of the current run, null before start and after close; every pairing is
     * checked against it.
     */
    public String pin;
    public TaskExecutor executor;
    public ServerSocket serverSocket;
    public Thread acceptThread;
    public int port;

    public ControlServer(Function0 localAddress, BiTransform approval, Function1 stopSession, Function0 receivingAllowed) {
        this.localAddress = localAddress;
        this.approval = approval;
        this.stopSession = stopSession;
        this.receivingAllowed = receivingAllowed;
        this.running = new AtomicBoolean(false);
        this.random = new SecureRandom();
    }

    /** Binds the control port, makes a fresh six-digit PIN and publishes it for Settings. */
    public final synchronized int start() {
        // Already running: the socket, PIN and thread are kept, so the PIN shown to the user stays
        // valid.
        if (this.running.get()) {
            return this.port;
        }
        ServerSocket server = CastNetUtils.bindServerSocketOrEphemeral(PREFERRED_PORT);
        this.serverSocket = server;
        // Read back from the socket so that callers and the log get the port actually bound.
        this.port = server.getLocalPort();
        // nextInt gives 0 to 999999 and %06d pads to six digits, e.g. 4217 becomes "004217".
        this.pin = String.format(Locale.ROOT, "%06d", this.random.nextInt(1000000));
        MediaHelper.sourceLabel = this.pin;
        this.executor = new TaskExecutor("ralsatro-windows-client", 4);
        this.running.set(true);
        Thread thread = new Thread(new StreamWorker(this, server, 4), "ralsatro-windows-control");
        // A daemon thread does not by itself keep the process alive.
        thread.setDaemon(true);
        thread.start();
        this.acceptThread = thread;
        AppLogger.info("WindowsStream", "Windows control listening on " + this.localAddress.invoke() + ":" + this.port);
        return this.port;
    }

    @Override
    public final synchronized void close() {
        if (!this.running.getAndSet(false)) {
            return;
        }
        // Closing the server socket makes a blocked accept on the accept thread fail; errors here
        // are ignored so the rest of the teardown still runs.
        try {
            ServerSocket server = this.serverSocket;
            if (server != null) {
                server.close();
            }
        } catch (Throwable ignored) {
        }
        this.serverSocket = null;
        TaskExecutor pool = this.executor;
        if (pool != null) {
            pool.close();
        }
        this.executor = null;
        this.acceptThread = null;
        // Stops publishing the PIN once no server is left to check it.
        MediaHelper.sourceLabel = null;
        AppLogger.info("WindowsStream", "Windows control stopped");
    }

    /** Reads the request line, headers and a Content-Length body of at most 64 KiB. */
    public static HttpRequest parseRequest(BufferedReader reader) throws IOException {
        String requestLine = reader.readLine();
        if (requestLine == null) {
            throw new IOException("Empty request");
        }
        // Exactly three parts split on single spaces are required, e.g. "POST /pair HTTP/1.1"; a
        // double space or a missing version is rejected.
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new IOException("Malformed request line");
        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        String line;
        // Headers end at the first empty line or at end of stream; names are lower-cased so the
        // content-length lookup matches any case, and a repeated header keeps its last value.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new IOException("Malformed header");
            }
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        int length = 0;
        String contentLength = headers.get("content-length");
        if (contentLength != null) {
            // A non-numeric value makes parseInt throw NumberFormatException rather than
            // IOException; the range check caps the body at 65536.
            length = Integer.parseInt(contentLength);
            if (length < 0 || length > 65536) {
                throw new IOException("Bad Content-Length");
            }
        }
        StringBuilder body = new StringBuilder();
        int read = 0;
        // Content-Length counts bytes but the reader yields chars, so each char is weighed by its
        // UTF-8 size: 'a' 1, 'é' 2, '€' 3, each surrogate 2, making 4 per pair. End of stream
        // stops early with a shorter body.
        while (read < length) {
            int c = reader.read();
            if (c < 0) {
                break;
            }
            body.append((char) c);
            read += c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isSurrogate((char) c) ? 2 : 3;
        }
        return new HttpRequest(parts[0], parts[1], headers, body.toString());
    }

    /** Answers one request from hostAddress; a thrown error is answered 400 invalid_request. */
    public final HttpResponse handleRequest(HttpRequest request, String hostAddress) throws Exception {
        if (request.method.equals("POST") && request.path.equals("/pair")) {
            JSONObject json = new JSONObject(request.body);
            // Both PINs are compared as UTF-8 bytes with MessageDigest.isEqual; a missing pin
            // member makes getString throw.
            byte[] expected = String.valueOf(this.pin).getBytes(StandardCharsets.UTF_8);
            byte[] given = json.getString("pin").getBytes(StandardCharsets.UTF_8);
            // Without a PIN, before start or after close, every pairing is refused with 403.
            if (this.pin == null || !MessageDigest.isEqual(expected, given)) {
                return new HttpResponse(403, "Forbidden", buildErrorBody(new ValuePair("error", "invalid_pin")));
            }
            // The PIN is checked first, so a wrong PIN gets 403 even while receiving is off.
            if (!((Boolean) this.receivingAllowed.invoke())) {
                return new HttpResponse(503, "Service Unavailable", buildErrorBody(new ValuePair("error", "receiver_unavailable")));
            }
            String mimeType = json.optString("mime_type", "application/x-ralsatro-jpeg");
            int videoPort = freeUdpPort(VIDEO_PORT);
            // A sender that sets audio or cursor to false gets port 0 for that stream, and no
            // socket is probed for it.
            int audioPort = json.optBoolean("audio", true) ? freeUdpPort(VIDEO_PORT + 1) : 0;
            int cursorPort = json.optBoolean("cursor", true) ? freeUdpPort(VIDEO_PORT + 2) : 0;
            // 32 random bytes, carried in the StreamConfig and sent base64-encoded as 44
            // characters.
            byte[] key = new byte[32];
            this.random.nextBytes(key);
            StreamConfig config = new StreamConfig(videoPort, json.optString("name", ""), mimeType, json.optInt("width", 0), json.optInt("height", 0), json.optInt("fps", 0), audioPort, cursorPort, key);
            // The config reaches the approval callback before the answer is built; the answer does
            // not use the callback's result.
            this.approval.invoke(config, hostAddress);
            JSONObject answer = new JSONObject();
            answer.put("video_port", videoPort);
            answer.put("audio_port", audioPort);
            answer.put("cursor_port", cursorPort);
            answer.put("udp_authentication_key", Base64.getEncoder().encodeToString(key));
            return new HttpResponse(200, "OK", answer.toString());
        }
        if (request.method.equals("POST") && request.path.equals("/stop")) {
            // Any session_id is passed on, and the answer is {} whether or not such a session
            // exists.
            this.stopSession.invoke(new JSONObject(request.body).getString("session_id"));
            return new HttpResponse(200, "OK", "{}");
        }
        // Any other method or path, GET /pair included, is answered 404.
        return new HttpResponse(404, "Not Found", buildErrorBody(new ValuePair("error", "not_found")));
    }

    /** The preferred UDP port when it is free, else one the system picks. */
    public static int freeUdpPort(int preferred) {
        // The probe socket is closed before returning, so only the port number is handed on.
        try (DatagramSocket socket = new DatagramSocket(preferred)) {
            return socket.getLocalPort();
        } catch (IOException occupied) {
            // When the preferred port is taken, port 0 lets the system pick a free one; if that
            // also fails the result is 0.
            try (DatagramSocket socket = new DatagramSocket(0)) {
                return socket.getLocalPort();
            } catch (IOException e) {
                return 0;
            }
        }
    }

    /** A JSON object of string members, e.g. {"error":"lan_only"}. */
    public final String buildErrorBody(ValuePair... members) {
        // Each pair becomes one member string through the callback; the members are joined with
        // commas and wrapped in braces, so no pairs give "{}".
        ArrayList<String> parts = new ArrayList<>(members.length);
        CallbackFunction member = new CallbackFunction(11, this);
        for (ValuePair pair : members) {
            parts.add((String) member.invoke(pair));
        }
        return "{" + String.join(",", parts) + "}";
    }

    /** Escapes a string for a JSON string literal. */
    public static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
