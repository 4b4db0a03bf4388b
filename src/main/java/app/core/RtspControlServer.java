/*
 * Runs a TCP server for RTSP-style control requests. start binds a server socket, whose port may
 * differ from the one requested, builds a TaskExecutor with 16, and launches a daemon accept
 * thread; close tears all of this down once. handleClient serves one socket. It reads requests in
 * a loop, decides admission on the first one from the client's address, routes requests through a
 * handler keyed by that address, and writes one response per handled request. The shared running
 * flag ends each client loop once cleared.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RtspControlServer implements AutoCloseable {

    /**
     * Request passed to serialize for the 400 reply, since a malformed input yields no parsed
     * request.
     */
    public static final RtspRequest DEFAULT_REQUEST = new RtspRequest("UNKNOWN", "*", "RTSP/1.0", EmptyHeaders.INSTANCE, new byte[0]);

    public final int port;
    public final SessionCache sessionCache;
    public final Function0 requestHandler;
    public final Function1 clientClassifier;
    public final Function1 busyHandler;

    public final int idleTimeoutMs;
    public final AtomicBoolean running;

    public final ClientTracker stopLock;

    public TaskExecutor clientPool;

    public ServerSocket serverSocket;
    public Thread acceptThread;

    public RtspControlServer(int port, SessionCache sessionCache, ConnectionFactory requestHandler, AdmissionFunction clientClassifier, CallbackFunction busyHandler) {
        this.port = port;
        this.sessionCache = sessionCache;
        this.requestHandler = requestHandler;
        this.clientClassifier = clientClassifier;
        this.busyHandler = busyHandler;
        this.idleTimeoutMs = 45_000;
        this.running = new AtomicBoolean(false);
        this.stopLock = new ClientTracker();
    }

    public final synchronized int start() {
        // start and close are both synchronized, so this check and the later flag set cannot
        // interleave with another start or close.
        if (this.running.get()) {
            throw new IllegalStateException("AirPlay control server is already running");
        }
        ServerSocket t = CastNetUtils.bindServerSocketOrEphemeral(this.port);
        this.serverSocket = t;
        this.clientPool = new TaskExecutor("ralsatro-airplay-client", 16);
        // running is set before the accept thread starts, so anything that thread runs sees the
        // server as running.
        this.running.set(true);
        Thread acceptThread2 = new Thread(new DispatchTask3(this, t, 0), "ralsatro-airplay-accept");
        // As a daemon, the accept thread does not keep the JVM alive.
        acceptThread2.setDaemon(true);
        acceptThread2.start();
        this.acceptThread = acceptThread2;
        AppLogger.info("AirPlayControlServer", "Control server listening on port " + t.getLocalPort());
        // Warns only when a non-zero port was asked for and a different one was bound.
        if (t.getLocalPort() != this.port && this.port != 0) {
            AppLogger.warn("AirPlayControlServer", "Preferred port " + this.port + " is occupied; using " + t.getLocalPort());
        }
        // Callers must advertise this bound port, not the requested one.
        return t.getLocalPort();
    }

    @Override // java.lang.AutoCloseable
    public final synchronized void close() {
        // getAndSet lets only one call proceed. A repeat call, or one made before start, returns
        // at once.
        if (!this.running.getAndSet(false)) {
            return;
        }
        // Errors from closing the server socket are ignored so the rest of the shutdown still
        // runs.
        try {
            ServerSocket serverSocket2 = this.serverSocket;
            if (serverSocket2 != null) {
                serverSocket2.close();
            }
        } catch (Throwable unused) {
        }
        this.serverSocket = null;
        this.stopLock.release();
        TaskExecutor clientPool2 = this.clientPool;
        if (clientPool2 != null) {
            clientPool2.close();
        }
        this.clientPool = null;
        Thread acceptThread2 = this.acceptThread;
        if (acceptThread2 != null) {
            acceptThread2.interrupt();
        }
        this.acceptThread = null;
        AppLogger.info("AirPlayControlServer", "Control server stopped");
    }

    public final void handleClient(Socket socket) {
        try {
            try {
                String hostAddress = socket.getInetAddress().getHostAddress();
                // A null host address becomes the empty string, so the classifier and session
                // cache always get a non-null key.
                if (hostAddress == null) {
                    hostAddress = "";
                }
                RequestRouter connectionHandler = null;
                try {
                    InputStream inputStream = socket.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    OutputStream outputStream = socket.getOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                    // Each pass reads one request. It then writes one response, ends the
                    // connection, or both.
                    while (this.running.get()) {
                        RtspRequest rtspRequest;
                        try {
                            rtspRequest = RtspParser.parse(bufferedInputStream);
                        } catch (MalformedRequestException malformedRequestException) {
                            bufferedOutputStream.write(new RtspResponse(400, "Bad Request", Ranges.singletonMap(new AudioSink("Content-Type", "text/plain; charset=utf-8")), "Malformed request".getBytes(StandardCharsets.UTF_8)).serialize(DEFAULT_REQUEST));
                            bufferedOutputStream.flush();
                            break;
                        }
                        // A null result from the parser ends the loop without a reply.
                        if (rtspRequest == null) {
                            break;
                        }
                        // Admission is decided once per connection, on its first request, and
                        // later requests reuse the same handler.
                        if (connectionHandler == null) {
                            // Ordinal 0 admits the client, 1 answers 403 and closes, and 2 means
                            // busy. Any other value throws.
                            int ordinal = ((Admission) this.clientClassifier.invoke(hostAddress)).ordinal();
                            if (ordinal != 0) {
                                if (ordinal != 1) {
                                    if (ordinal != 2) {
                                        throw new UnhandledStateException();
                                    }
                                    Function1 reporter = this.busyHandler;
                                    if (reporter != null) {
                                        Set supportedMethods = RequestRouter.infoPaths;
                                        // When busy, the busy handler answers only requests that
                                        // CommonUtils.isCacheableRequest accepts. Others get 453
                                        // with Connection close. Either way the connection ends.
                                        if (!CommonUtils.isCacheableRequest(rtspRequest)) {
                                            reporter = null;
                                        }
                                    }
                                    if (reporter != null) {
                                        AppLogger.info("AirPlayControlServer", "Reported active receiver session to busy Apple source");
                                        bufferedOutputStream.write(((RtspResponse) reporter.invoke(rtspRequest)).serialize(rtspRequest));
                                        bufferedOutputStream.flush();
                                        break;
                                    }
                                    AppLogger.warn("AirPlayControlServer", "Rejected new Apple control before handshake because receiver is busy");
                                    bufferedOutputStream.write(new RtspResponse(453, "Not Enough Bandwidth", Ranges.singletonMap(new AudioSink("Connection", "close")), 8).serialize(rtspRequest));
                                    bufferedOutputStream.flush();
                                    break;
                                }
                                bufferedOutputStream.write(new RtspResponse(403, "Forbidden", Ranges.singletonMap(new AudioSink("Connection", "close")), 8).serialize(rtspRequest));
                                bufferedOutputStream.flush();
                                break;
                            }
                            // The handler comes from the session cache under the host address, so
                            // connections from one address may share it.
                            connectionHandler = (RequestRouter) this.sessionCache.getOrCreate(hostAddress, new SocketTask(this, socket, 1));
                        }
                        Object connectionResult;
                        // Any Throwable from the handler is wrapped as a failure result. The
                        // client then gets a 500 reply and the loop keeps going.
                        try {
                            connectionResult = connectionHandler.handleRequest(rtspRequest);
                        } catch (Throwable handlerError) {
                            connectionResult = new FailureResult(handlerError);
                        }
                        Throwable throwable = ResultUtils.exceptionOrNull(connectionResult);
                        if (throwable != null) {
                            AppLogger.error("AirPlayControlServer", "Handler failed: " + throwable.getClass().getSimpleName());
                            connectionResult = new RtspResponse(500, "Internal Server Error", null, 12);
                        }
                        RtspResponse response = (RtspResponse) connectionResult;
                        bufferedOutputStream.write(response.serialize(rtspRequest));
                        bufferedOutputStream.flush();
                        // The connection ends after a TEARDOWN, when the request's connection
                        // header is close, or when the response asks for close.
                        if (rtspRequest.method.equals("TEARDOWN") || MediaUtil.objectsEqual(rtspRequest.header("connection"), "close") || CastNetUtils.isConnectionCloseHeader(response)) {
                            break;
                        }
                    }
                } finally {
                    // The handler is closed however the loop ends, including by exception.
                    if (connectionHandler != null) {
                        connectionHandler.close();
                    }
                }
            } catch (Throwable th) {
                // closeFinally closes the socket, attaching any close failure to the original
                // error, which is then rethrown.
                CloseableKt.closeFinally(socket, th);
                throw th;
            }
            CloseableKt.closeFinally(socket, null);
        } catch (SocketTimeoutException timeout) {
            AppLogger.info("AirPlayControlServer", "Idle control client timed out");
        } catch (IOException clientExit) {
            // Other IOExceptions are logged only while running is still true.
            if (this.running.get()) {
                AppLogger.warn("AirPlayControlServer", "Control client closed: ".concat(clientExit.getClass().getSimpleName()));
            }
        }
    }
}
