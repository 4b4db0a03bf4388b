/*
 * Runs a small HTTP listener that answers each accepted connection with exactly one response built
 * by the request handler, then closes it. start() binds the server socket and launches a daemon
 * accept thread. handleConnection parses one request, checks admission before and after parsing,
 * forces Connection: close on the reply and closes the socket. The shared running flag gates all
 * of this: isAdmitted reads it, and close() clears it before tearing down the socket, accept
 * thread, clients, pool and handler, in that order.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.io.CloseableKt;

public final class DlnaHttpServer implements AutoCloseable {
    private static final String TAG = "DlnaHttpServer";
    /**
     * Passed to serialize when parsing failed and no real request exists, so the 400 reply can
     * still be written.
     */
    public static final RtspRequest EMPTY_REQUEST = new RtspRequest("UNKNOWN", "*", "HTTP/1.1", EmptyHeaders.INSTANCE, new byte[0]);

    public final RequestHandler handler;
    public final AdmissionPolicy admissionPolicy;
    public final AtomicBoolean running = new AtomicBoolean();
    public final ClientTracker activeClients = new ClientTracker();
    public final int port;

    public ServerSocket serverSocket;
    public Thread acceptThread;
    public TaskExecutor clientPool;

    public DlnaHttpServer(int port, RequestHandler handler, AdmissionPolicy admissionPolicy) {
        this.port = port;
        this.handler = handler;
        this.admissionPolicy = admissionPolicy;
    }

    /**
     * Synchronized with close so start and stop cannot interleave; returns the port actually
     * bound, which may differ from the requested one.
     */
    public final synchronized int start() {
        if (running.get()) {
            throw new IllegalStateException("DLNA HTTP server is already running");
        }
        ServerSocket socket = CastNetUtils.bindServerSocketOrEphemeral(port);
        this.serverSocket = socket;
        this.clientPool = new TaskExecutor("ralsatro-dlna-client", 16);
        // running is set before the accept thread starts, so isAdmitted is already true for its
        // first connection.
        running.set(true);
        Thread thread = new Thread(new DispatchTask3(this, socket, 13), "ralsatro-dlna-accept");
        thread.setDaemon(true);
        thread.start();
        this.acceptThread = thread;
        AppLogger.info(TAG, "HTTP server listening on port " + socket.getLocalPort());
        // A preferred port of 0 means any port, so only a nonzero preference that was not obtained
        // logs a warning.
        if (socket.getLocalPort() != port && port != 0) {
            AppLogger.warn(TAG, "Preferred port " + port + " is occupied; advertising " + socket.getLocalPort());
        }
        return socket.getLocalPort();
    }

    /**
     * Returns false when the server is stopped, when the policy throws, or when it yields a
     * Failure; otherwise returns the policy's Boolean.
     */
    public final boolean isAdmitted() {
        if (!running.get()) {
            return false;
        }
        Object result;
        try {
            result = admissionPolicy.evaluate();
        } catch (Throwable ex) {
            result = new Failure(ex);
        }
        if (result instanceof Failure) result = Boolean.FALSE;
        //noinspection ConstantConditions
        return (Boolean) result;
    }

    public final void handleConnection(Socket socket) throws IOException {
        // reason, lastMethod and requestCount only feed the closing log line.
        String reason = "server-stop";
        String lastMethod = "NONE";
        int requestCount = 0;
        Throwable failure = null;
        try {
            InputStream inputStream = socket.getInputStream();
            //noinspection IOStreamConstructor
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            OutputStream outputStream = socket.getOutputStream();
            //noinspection IOStreamConstructor
            BufferedOutputStream output = new BufferedOutputStream(outputStream);
            // Serves at most one request per connection; every path leaves the loop.
            while (isAdmitted()) {
                RtspRequest request;
                try {
                    request = RtspParser.parse(bufferedInputStream);
                } catch (MalformedRequestException ex) {
                    reason = "malformed";
                    // No request was parsed, so the 400 reply is serialized against EMPTY_REQUEST.
                    output.write(new RtspResponse(
                            400, "Bad Request",
                            Ranges.of(new AudioSink("Content-Type", "text/plain; charset=utf-8")),
                            "Malformed request".getBytes(StandardCharsets.UTF_8)).serialize(EMPTY_REQUEST));
                    output.flush();
                    break;
                } catch (IOException ex) {
                    reason = ex.getClass().getSimpleName();
                    break;
                }
                if (request == null) { reason = "peer-eof"; break; }
                // Admission is checked again after the possibly slow parse, so a server stopped in
                // the meantime sends no response.
                if (!isAdmitted()) { reason = "admission-denied"; break; }

                requestCount++;
                lastMethod = request.method;

                Object result;
                try {
                    String hostAddress = socket.getInetAddress().getHostAddress();
                    // An unresolvable host address becomes an empty string rather than null.
                    CastingSource sourceInfo = new CastingSource(CastProtocol.DLNA, hostAddress == null ? "" : hostAddress, null, null, null);
                    result = handler.handle(request, sourceInfo);
                } catch (Throwable ex) {
                    result = new Failure(ex);
                }
                // Thrown exceptions and Failure results both become a 500 reply; only the error
                // class name is logged, not its message.
                Throwable handlerFailure = ResultHelpers.exceptionOrNull(result);
                if (handlerFailure != null) {
                    AppLogger.error(TAG, "Handler failed: " + handlerFailure.getClass().getSimpleName());
                    result = new RtspResponse(500, "Internal Server Error", null, 12);
                }
                RtspResponse response = (RtspResponse) result;

                // Copies every header except Connection, matched case-insensitively, then adds
                // Connection: close; for example {connection: keep-alive, Content-Type: text/xml}
                // becomes {Content-Type: text/xml, Connection: close}, with LinkedHashMap keeping
                // the handler's order.
                Map<String, String> updatedHeaders = new LinkedHashMap<>();
                RtspResponse responseObj1 = response;
                Map<String, String> headersObj = responseObj1.headers;
                for (Map.Entry<String, String> entry : headersObj.entrySet()) {
                    if (!StringMatcher.equalsIgnoreCase(entry.getKey(), "Connection")) {
                        updatedHeaders.put(entry.getKey(), entry.getValue());
                    }
                }
                Map<String, String> updatedHeadersObj = Ranges.withEntry(updatedHeaders, new AudioSink("Connection", "close"));
                Map<String, String> updatedHeaders2 = updatedHeadersObj;
                RtspResponse responseObj2 = response;
                int statusCode = responseObj2.statusCode;
                RtspResponse responseObj3 = response;
                String reasonObj = responseObj3.reason;
                RtspResponse responseObj4 = response;
                byte[] bodyObj = responseObj4.body;
                RtspResponse updatedResponse = new RtspResponse(statusCode, reasonObj, updatedHeaders2, bodyObj);

                output.write(updatedResponse.serialize(request));
                output.flush();
                reason = "response-complete";
                // Leaving after one response matches the Connection: close header just sent.
                break;
            }
        } catch (Throwable ex) {
            failure = ex;
            throw ex;
        } finally {
            try {
                // closeFinally closes the socket and, if the body threw, adds any close failure as
                // suppressed rather than masking the original error.
                CloseableKt.closeFinally(socket, failure);
            } finally {
                // Logs only for connections that carried more than one request or ended with
                // SUBSCRIBE or UNSUBSCRIBE.
                if (requestCount > 1 || CollectionHelpers.setOf(new String[]{"SUBSCRIBE", "UNSUBSCRIBE"}).contains(lastMethod)) {
                    AppLogger.info(TAG, "Control connection closed requests=" + requestCount + " lastMethod=" + lastMethod + " reason=" + reason);
                }
            }
        }
    }

    @Override
    public final synchronized void close() {
        // getAndSet turns repeated calls into no-ops; clearing running first also makes isAdmitted
        // refuse requests during shutdown.
        if (!running.getAndSet(false)) return;
        try {
            ServerSocket serverSocket = this.serverSocket;
            // Closing the server socket makes a blocked accept on the accept thread throw, so that
            // thread can exit.
            if (serverSocket != null) serverSocket.close();
        } catch (Throwable ignored) { }
        serverSocket = null;

        Thread thread = acceptThread;
        if (thread != null) thread.interrupt();

        Thread currentThread = acceptThread;
        // The join is skipped when close runs on the accept thread itself, which would otherwise
        // wait out the full 1000 ms on itself.
        if (currentThread != null && currentThread != Thread.currentThread()) {
            try {
                currentThread.join(1000L);
            } catch (InterruptedException ie) {
                // Restores the interrupt status so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
        acceptThread = null;
        // Clients are drained before the pool and handler close, so in-flight requests do not
        // reach a closed handler; a timeout is only logged and shutdown continues.
        if (!activeClients.awaitIdle()) {
            AppLogger.warn(TAG, "Timed out waiting for HTTP clients to stop");
        }
        TaskExecutor taskExecutor = clientPool;
        if (taskExecutor != null) taskExecutor.close();
        clientPool = null;
        handler.close();
        AppLogger.info(TAG, "HTTP server stopped");
    }
}
