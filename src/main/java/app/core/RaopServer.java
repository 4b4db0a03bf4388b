/*
 * Runs the network side of the RAOP receiver. start binds a TCP server socket and two UDP sockets
 * on ephemeral ports, records them in the public fields and starts one daemon thread per socket.
 * close undoes this once, guarded by running, and flushes playback. handleClient serves one
 * control connection: it parses RTSP requests, admits the peer on its first request and routes
 * each request through a RequestRouter taken from sessions by host address. On exit it closes the
 * router and the socket and reports the peer to events.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The RAOP server: RTSP control connections on a TCP port, RTP audio and audio control on two
 * UDP ports. Audio and control packets go to the RaopPlayback; each control connection gets its
 * own RequestRouter from the session handler.
 */
public final class RaopServer implements AutoCloseable {
    public final RaopPlayback audio;
    public final int timingPort;
    public final RaopEventHandler events;
    public final Function1 sessionReleased;
    public final Function0 acceptCheck;
    public final Function1 admission;
    public final SessionCache sessions;
    public final Function1 configSupplier;
    /**
     * True between start and close; start refuses a second run while it is set, and handleClient
     * stops reading once it is cleared.
     */
    public final AtomicBoolean running;
    public final ClientTracker clients;

    /**
     * Set by start and cleared by close; B holds the endpoint start returned.
     */
    public TaskExecutor executor;
    public ServerSocket serverSocket;
    public DatagramSocket dataSocket;
    public DatagramSocket controlSocket;
    public RaopEndpoint B;

    public RaopServer(RaopPlayback audio, int timingPort, RaopEventHandler events, Function1 sessionReleased, Function0 acceptCheck, Function1 admission, SessionCache sessions, Function1 configSupplier) {
        this.audio = audio;
        this.timingPort = timingPort;
        this.events = events;
        this.sessionReleased = sessionReleased;
        this.acceptCheck = acceptCheck;
        this.admission = admission;
        this.sessions = sessions;
        this.configSupplier = configSupplier;
        this.running = new AtomicBoolean(false);
        this.clients = new ClientTracker();
    }

    /** Binds the RTSP port and both UDP ports (ephemeral) and starts their threads. */
    public final synchronized RaopEndpoint start() throws IOException {
        // start and close are synchronized, so a start cannot interleave with a close.
        if (this.running.get()) {
            throw new IllegalStateException("RAOP server is already running");
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(0));
        // Created unbound so the 1 MiB receive buffer is set before the bind.
        DatagramSocket data = new DatagramSocket((SocketAddress) null);
        data.setReceiveBufferSize(1048576);
        data.bind(new InetSocketAddress(0));
        DatagramSocket control = new DatagramSocket(0);
        this.serverSocket = server;
        this.dataSocket = data;
        this.controlSocket = control;
        this.executor = new TaskExecutor("ralsatro-raop-client", 8);
        this.running.set(true);
        startThread(new DispatchTask2(this, server, 13), "ralsatro-raop-accept");
        startThread(new PacketReceiver(this, data, 0), "ralsatro-raop-audio");
        startThread(new PacketReceiver(this, control, 1), "ralsatro-raop-control");
        RaopEndpoint endpoint = new RaopEndpoint(server.getLocalPort(), data.getLocalPort(), control.getLocalPort());
        this.B = endpoint;
        AppLogger.info("RaopAudio", "RAOP server listening on " + endpoint.port + " data=" + endpoint.b + " control=" + endpoint.c);
        return endpoint;
    }

    private static void startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM alive after the other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final synchronized void close() {
        // getAndSet lets only the first close after a start proceed; later calls return at once.
        if (!this.running.getAndSet(false)) {
            return;
        }
        // Closing the sockets also wakes any thread blocked in accept or receive on them with an
        // exception.
        try {
            ServerSocket server = this.serverSocket;
            if (server != null) {
                server.close();
            }
        } catch (Throwable ignored) {
        }
        DatagramSocket data = this.dataSocket;
        if (data != null) {
            data.close();
        }
        DatagramSocket control = this.controlSocket;
        if (control != null) {
            control.close();
        }
        this.clients.release();
        TaskExecutor pool = this.executor;
        if (pool != null) {
            pool.close();
        }
        this.executor = null;
        this.serverSocket = null;
        this.dataSocket = null;
        this.controlSocket = null;
        this.B = null;
        // The audio sockets are closed, so buffered playback is flushed.
        this.audio.flush();
        AppLogger.info("RaopAudio", "RAOP server stopped");
    }

    /**
     * Serves one control connection: admission on the first request, then each request through
     * the connection's router, until end of input, TEARDOWN, Connection: close or stop.
     */
    public final void handleClient(Socket socket) {
        // An unknown peer becomes the empty string, which is then the key for admission and
        // sessions.
        String hostAddress = socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : null;
        if (hostAddress == null) {
            hostAddress = "";
        }
        RequestRouter router = null;
        try {
            // A read blocked for 45 s ends the connection through the SocketTimeoutException
            // handler.
            socket.setSoTimeout(45_000);
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
            // Checked once per loop turn, so a connection stops at its next turn once running is
            // cleared.
            while (this.running.get()) {
                RtspRequest request;
                try {
                    request = RtspParser.parse(input);
                } catch (MalformedRequestException malformed) {
                    // With no parsed request to answer, the 400 is serialized against
                    // RtspControlServer.DEFAULT_REQUEST and the connection ends.
                    output.write(new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Malformed request".getBytes(StandardCharsets.UTF_8)).serialize(RtspControlServer.DEFAULT_REQUEST));
                    output.flush();
                    break;
                }
                // null ends the connection.
                if (request == null) {
                    break;
                }
                // Admission runs once per connection, on its first request.
                if (router == null) {
                    Admission admitted = (Admission) this.admission.invoke(hostAddress);
                    if (admitted != Admission.ACCEPTED) {
                        // BUSY answers 453 and any other refusal 403; the connection then closes
                        // without a router, so events is not told.
                        int status = admitted == Admission.BUSY ? 453 : 403;
                        output.write(new RtspResponse(status, status == 453 ? "Not Enough Bandwidth" : "Forbidden", MapUtils.mapOf("Connection", "close"), new byte[0]).serialize(request));
                        output.flush();
                        break;
                    }
                    // Looked up by host address in sessions, with a ClientSession over this server
                    // and socket passed along.
                    router = (RequestRouter) this.sessions.getOrCreate(hostAddress, new ClientSession(this, socket, 1));
                }
                RtspResponse response;
                try {
                    response = router.handleRequest(request);
                } catch (Throwable handlerError) {
                    AppLogger.error("RaopAudio", "Handler failed: " + handlerError.getClass().getSimpleName());
                    response = new RtspResponse(500, "Internal Server Error", EmptyHeaders.EMPTY, new byte[0]);
                }
                output.write(response.serialize(request));
                output.flush();
                // The response goes out first; TEARDOWN or Connection: close then ends the
                // connection.
                if (request.method.equals("TEARDOWN") || "close".equals(request.header("connection"))) {
                    break;
                }
            }
        } catch (SocketTimeoutException timeout) {
            AppLogger.info("RaopAudio", "Idle RAOP client timed out");
        } catch (IOException clientExit) {
            // Logged only while running, so failures during stop stay quiet.
            if (this.running.get()) {
                AppLogger.warn("RaopAudio", "RAOP client closed: " + clientExit.getClass().getSimpleName());
            }
        } finally {
            // The router is closed before the socket, and events is told last, only for admitted
            // connections; events flushes playback.
            if (router != null) {
                router.close();
            }
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
            if (router != null) {
                this.events.invoke(hostAddress);
            }
        }
    }
}
