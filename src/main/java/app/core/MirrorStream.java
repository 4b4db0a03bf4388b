/*
 * Runs the network side of a screen-mirroring receiver. It binds data, control and event ports,
 * preferring 7100, 7101 and 7102 and logging any fallback, then starts five listener jobs on a
 * fixed pool. Accepted TCP sockets are tracked and handed to a worker pool. Data connections read
 * header-plus-payload packets and hold them until the approval policy admits the source, then pass
 * them to a MediaSink. UDP data datagrams go to frameRelay when sourceFilter accepts the sender.
 * Every loop checks running, and each data session also ends when the shared generation counter
 * changes, which close, disconnectAll and requestKeyFrame all do.
 */
package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class MirrorStream implements AutoCloseable {
    /**
     * Preferred control port, 7101. The port actually bound is in ports.
     */
    public final int controlPort;

    public final int eventPort;

    public final MirrorPlayback controller;

    /**
     * Called with no arguments on each accepted socket. A false result closes the socket at once.
     */
    public final Function0 gate;

    /**
     * Called with the data connection's source address. The ordinal of the returned ApprovalState
     * decides whether handleDataConnection waits, admits or rejects.
     */
    public final Function1 approvalPolicy;

    /**
     * Called with a UDP sender's host address. Only a true result lets a data frame reach
     * frameRelay.
     */
    public final Function1 sourceFilter;

    public final String deviceName;

    /**
     * True from startListeners until close. Every accept, read and receive loop stops once it
     * turns false.
     */
    public final AtomicBoolean running;

    /**
     * Each data session records this value when it starts and leaves its loop as soon as the value
     * differs.
     */
    public final AtomicInteger generation;

    /**
     * Fixed pool of five that runs the listener jobs. It is null while stopped.
     */
    public ExecutorService executor;

    /**
     * Runs per-connection SessionTasks. When it is null or refuses a task, acceptLoop releases the
     * socket instead.
     */
    public @Nullable TaskExecutor clientPool;

    /**
     * Set by startListeners. close closes it and nulls it, which unblocks the accept call waiting
     * on it.
     */
    public ServerSocket dataServer;

    public ServerSocket controlServer;

    public ServerSocket eventServer;

    public DatagramSocket dataSocket;

    public DatagramSocket controlSocket;

    /**
     * Ports actually bound. It is non-null whenever running is true, and startListeners relies on
     * that.
     */
    public PortSet ports;

    /**
     * Records every admitted socket so bulk and per-source disconnects can reach it.
     */
    public final ClientTracker clients;

    /**
     * Current event connection, at most one. acceptActiveConnection replaces it, and rejectSource
     * clears it when the host matches.
     */
    public final AtomicReference activeSocket;

    /**
     * Reset to 0 each time an event connection is accepted.
     */
    public final AtomicInteger sessionId;

    /**
     * Receives parsed UDP data frames. It is reset by disconnectAll and requestKeyFrame.
     */
    public final MediaFeeder frameRelay;

    public final int dataPort;

    public final Object lock;
    /** The display uuid advertised in /info, named in forceKeyFrame requests (ActionTask kind 22). */
    public volatile String displayUuid;

    /**
     * Starts stopped with generation 0. controller is the shared MirrorPlayback instance, and the
     * preferred ports are fixed here.
     */
    public MirrorStream(
            @NotNull final ConnectionFactory gate,
            @NotNull final Function1 approvalPolicy,
            @NotNull final Function1 sourceFilter,
            @NotNull final String deviceName) {
        this.dataPort = 7100;
        this.controlPort = 7101;
        this.eventPort = 7102;
        MirrorPlayback controller = MirrorPlayback.INSTANCE;
        this.controller = controller;
        this.gate = gate;
        this.approvalPolicy = approvalPolicy;
        this.sourceFilter = sourceFilter;
        this.deviceName = deviceName;
        this.running = new AtomicBoolean(false);
        this.generation = new AtomicInteger(0);
        this.frameRelay = new MediaFeeder(this.controller);
        this.clients = new ClientTracker();
        this.activeSocket = new AtomicReference();
        this.sessionId = new AtomicInteger(0);
        this.lock = new Object();
    }

    @Override
    public synchronized final void close() {
        // getAndSet lets only the call that flips running from true to false tear down, so
        // repeated close calls do nothing.
        if (this.running.getAndSet(false)) {
            // Bumping generation makes any data session still in its loop exit at its next check.
            this.generation.incrementAndGet();
            // Closing the listening sockets unblocks threads waiting in accept or receive. Those
            // threads then return through their SocketException handlers.
            Iterator iterator = ArrayUtils.asList(new Closeable[] {
                            this.dataServer,
                            this.controlServer,
                            this.eventServer,
                            this.dataSocket,
                            this.controlSocket})
                    .iterator();
            while (iterator.hasNext()) {
                Closeable closeable = (Closeable) iterator.next();
                if (closeable != null) {
                    try {
                        // Errors are swallowed so that one failing close does not skip the
                        // remaining sockets.
                        closeable.close();
                    } catch (Throwable th) {
                    }
                }
            }
            this.dataServer = null;
            this.controlServer = null;
            this.eventServer = null;
            this.dataSocket = null;
            this.controlSocket = null;
            this.ports = null;
            this.activeSocket.set(null);
            this.clients.disconnectAll();
            ExecutorService executorService = this.executor;
            if (executorService != null) {
                // shutdownNow interrupts listener jobs that are still running.
                executorService.shutdownNow();
            }
            this.executor = null;
            TaskExecutor taskExecutor = this.clientPool;
            if (taskExecutor != null) {
                taskExecutor.close();
            }
            this.clientPool = null;
            // Clears the current FairPlay session before stopping playback.
            FairPlaySession.setCurrent(null);
            ((MirrorPlayback) this.controller).stopMirrorSession();
            AppLogger.info("MirrorStream", "Mirror listeners stopped");
        }
    }

    /**
     * Accepts connections on one server socket until the receiver stops. A SocketException, which
     * closing the server produces, ends the loop. Other accept errors are logged only while
     * running and then retried.
     */
    public final void acceptLoop(ServerSocket server, MirrorMode kind) {
        while (this.running.get()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (SocketException e) {
                return;
            } catch (Throwable err) {
                if (this.running.get()) {
                    AppLogger.warnWithCause(
                            "MirrorStream", kind.label.concat(" accept failed"), err);
                }
                continue;
            }
            // The gate is checked before tracking, so refused sockets are never counted as
            // clients.
            if (!((Boolean) this.gate.invoke()).booleanValue()) {
                try {
                    socket.close();
                } catch (Throwable th) {
                }
                continue;
            }
            MediaUtil.checkNotNullValue(socket);
            // Tracking before handing off lets disconnectAll and rejectSource close the socket
            // even while a worker owns it.
            this.clients.track(socket);
            TaskExecutor taskExecutor = this.clientPool;
            if (taskExecutor != null
                    && taskExecutor.tryExecute(new SessionTask(kind, this, socket, 2))) {
                continue;
            }
            // No worker took the connection, so drop it
            this.clients.release(socket);
        }
    }

    /**
     * Data and control each reserve a TCP and UDP pair through reserveSharedPort, while the event
     * port binds TCP only. Each socket is recorded in opened as soon as it is bound. If the
     * control reservation throws, for example, the data TCP and UDP sockets already bound are
     * closed, and the original throwable is rethrown unchanged.
     */
    public final ListenerSockets openListenerSockets() {
        ArrayList<AutoCloseable> opened = new ArrayList<AutoCloseable>();
        try {
            CastNetUtils castNetUtils = CastNetUtils.INSTANCE;
            PortPair dataPair = castNetUtils.reserveSharedPort(this.dataPort);
            ServerSocket dataTcp = dataPair.tcp;
            opened.add(dataTcp);
            opened.add(dataPair.udp);
            PortPair controlPair = castNetUtils.reserveSharedPort(this.controlPort);
            ServerSocket controlTcp = controlPair.tcp;
            opened.add(controlTcp);
            opened.add(controlPair.udp);
            ServerSocket eventTcp = CastNetUtils.bindServerSocketOrEphemeral(this.eventPort);
            opened.add(eventTcp);
            return new ListenerSockets(dataTcp, controlTcp, eventTcp, dataPair.udp, controlPair.udp);
        } catch (Throwable err) {
            // Release whatever was bound before the failure
            Iterator iterator = opened.iterator();
            while (iterator.hasNext()) {
                AutoCloseable autoCloseable = (AutoCloseable) iterator.next();
                try {
                    autoCloseable.close();
                } catch (Throwable th) {
                }
            }
            throw sneakyThrow(err);
        }
    }

    /**
     * Unlike close, this leaves the listeners running. It ends current data sessions by bumping
     * generation, drops all tracked clients, resets the UDP relay and stops playback.
     */
    public final void disconnectAll() {
        this.generation.incrementAndGet();
        int count = this.clients.disconnectAll();
        this.frameRelay.reset();
        ((MirrorPlayback) this.controller).stopMirrorSession();
        AppLogger.info("MirrorStream", "Mirror streams disconnected clients=" + count);
    }

    /**
     * Clears activeSocket only when its remote host string equals sourceAddress. It then
     * disconnects the tracked clients chosen by a PredicateFilter built from that address.
     */
    public final void rejectSource(@NotNull String sourceAddress) {
        MediaUtil.checkParameterNotNull(sourceAddress, "sourceAddress");
        AtomicReference atomicReference = this.activeSocket;
        Socket socket = (Socket) atomicReference.get();
        Socket matching = null;
        if (socket != null) {
            InetAddress inetAddress = socket.getInetAddress();
            String hostAddress = null;
            if (inetAddress != null) {
                hostAddress = inetAddress.getHostAddress();
            }
            if (MediaUtil.objectsEqual(hostAddress, sourceAddress)) {
                matching = socket;
            }
        }
        if (matching != null) {
            // Retries until the reference is cleared, and stops as soon as another socket has
            // replaced the matching one, so a newer connection is left in place.
            while (!atomicReference.compareAndSet(matching, null) && atomicReference.get() == matching) {
            }
        }
        int count = this.clients.disconnectMatching(new PredicateFilter(sourceAddress, 2));
        AppLogger.info("MirrorStream", "Rejected mirror source disconnected clients=" + count);
    }

    /**
     * Drains and discards whatever the peer sends, counting the bytes, until end of stream or
     * until running turns false. On success and on failure the socket is closed, and a failure is
     * rethrown after the close.
     */
    public final void readStream(Socket socket, MirrorMode kind) throws SocketException {
        try {
            AppLogger.info("MirrorStream", "Mirror " + kind.label + " connected");
            try {
                // The one-second timeout makes the loop recheck running at least once a second.
                // The timeouts themselves are swallowed.
                socket.setSoTimeout(1000);
                byte[] buffer = new byte[1024];
                long bytes = 0;
                while (this.running.get()) {
                    try {
                        int read = socket.getInputStream().read(buffer);
                        if (read < 0) {
                            break;
                        }
                        bytes += read;
                    } catch (SocketTimeoutException e) {
                    }
                }
                AppLogger.info("MirrorStream", "Mirror " + kind.label + " disconnected bytes=" + bytes);
            } catch (Throwable err) {
                Ac3Util.closeWithSuppressed(socket, err);
                throw err;
            }
            Ac3Util.closeWithSuppressed(socket, (Throwable) null);
        } catch (Throwable undeclared) {
            // sneakyThrow lets checked exceptions pass out although only SocketException is
            // declared.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Serves one mirror data connection. It reads packets, buffers them while the approval policy
     * is undecided, and writes them to a fresh MediaSink once admitted. It ends on rejection,
     * after 45 seconds without a decision, on end of stream, on an invalid or stalled packet, on
     * stop, or on a generation change. The socket is always closed on the way out.
     */
    public final void handleDataConnection(Socket socket) throws SocketException {
        try {
            boolean opened = false;
            // Set when the approval step itself ends the session (rejected or timed out)
            boolean endedByApproval = false;
            // If this value changes, for instance through requestKeyFrame, the loop exits and the
            // socket closes.
            int startGeneration = this.generation.get();
            String sourceAddress = socket.getInetAddress().getHostAddress();
            if (sourceAddress == null) {
                // A null host becomes an empty string, so the policy always receives a non-null
                // address.
                sourceAddress = "";
            }
            // Holds frames that arrive before approval, together with counts of what it had to
            // drop.
            PacketBuffer packetBuffer = new PacketBuffer();
            long startNanos = System.nanoTime();
            MediaSink mediaSink = new MediaSink(this.controller);
            AppLogger.info("MirrorStream", "Mirror data waiting for TV approval");
            try {
                // With a 100 ms timeout, an idle header read returns quickly, so the policy is
                // polled about every 100 ms while no data arrives.
                socket.setSoTimeout(100);
                InputStream inputStream = socket.getInputStream();
                while (this.running.get() && startGeneration == this.generation.get()) {
                    if (!opened) {
                        // Ordinal 0 keeps waiting subject to the timeout, 1 admits and replays the
                        // buffer, and 2 rejects and ends the session.
                        int ordinal = ((ApprovalState) this.approvalPolicy.invoke(sourceAddress)).ordinal();
                        if (ordinal != 0) {
                            if (ordinal != 1) {
                                if (ordinal != 2) {
                                    throw new UnreachableException();
                                }
                                AppLogger.info("MirrorStream", "Mirror data rejected before media dispatch");
                                endedByApproval = true;
                                break;
                            }
                            // Once admitted, reads use a one-second timeout.
                            socket.setSoTimeout(1000);
                            ArrayDeque primaryQueue = packetBuffer.primaryQueue;
                            ArrayDeque overflowQueue = packetBuffer.overflowQueue;
                            // The buffered contents are copied before the buffer is cleared and
                            // reset, so later packets start from an empty buffer.
                            List buffered = CollectionUtils.toList(primaryQueue);
                            long skippedBytes = packetBuffer.removedBytes;
                            long skippedVideo = packetBuffer.removedCount;
                            MediaFrame keyframe = packetBuffer.keyPacket;
                            List overflow = CollectionUtils.toList(overflowQueue);
                            primaryQueue.clear();
                            overflowQueue.clear();
                            packetBuffer.keyPacket = null;
                            packetBuffer.bufferedSize = 0;
                            packetBuffer.primaryBytes = 0;
                            packetBuffer.overflowed = false;
                            packetBuffer.removedBytes = 0L;
                            packetBuffer.removedCount = 0L;
                            // For example, 3 primary frames, a saved key packet and 2 overflow
                            // frames log buffered=6.
                            AppLogger.info("MirrorStream", "Mirror data admitted after TV approval buffered=" + (overflow.size() + buffered.size() + (keyframe == null ? 0 : 1)) + " skippedVideo=" + skippedVideo + " skippedBytes=" + skippedBytes);
                            // Replay order is the primary frames, then a gap notice if any bytes
                            // were dropped, then the saved key packet, then the overflow frames.
                            Iterator bufferedIterator = buffered.iterator();
                            while (bufferedIterator.hasNext()) {
                                mediaSink.write((MediaFrame) bufferedIterator.next());
                            }
                            if (skippedBytes > 0) {
                                mediaSink.skipGap(skippedBytes, skippedVideo);
                                AppLogger.warn("MirrorPlayback", "Mirror data gap; keeping surface for sender recovery");
                            }
                            if (keyframe != null) {
                                mediaSink.write(keyframe);
                            }
                            Iterator overflowIterator = overflow.iterator();
                            while (overflowIterator.hasNext()) {
                                mediaSink.write((MediaFrame) overflowIterator.next());
                            }
                            opened = true;
                        } else if ((System.nanoTime() - startNanos) / 1000000 >= 45000) {
                            AppLogger.warn("MirrorStream", "Mirror data approval timed out");
                            endedByApproval = true;
                            break;
                        }
                    }
                    MediaUtil.checkNotNullValue(inputStream);
                    // An Incomplete result (stream closed or size rejected) ends the session. A
                    // Skipped result (idle header read) loops back so approval is polled again. A
                    // timeout ends the session with a warning.
                    LoadResult result = readPacket(inputStream);
                    if (result.equals(Incomplete.INSTANCE)) {
                        break;
                    }
                    if (result.equals(Skipped.INSTANCE)) {
                        continue;
                    }
                    if (result.equals(TimeoutResult.INSTANCE)) {
                        AppLogger.warn("MirrorStream", "Mirror packet stalled before completion");
                        break;
                    }
                    if (!(result instanceof DataPacket)) {
                        throw new UnreachableException();
                    }
                    // Before approval, frames go into packetBuffer instead of the sink.
                    if (opened) {
                        mediaSink.write(((DataPacket) result).frame);
                    } else {
                        packetBuffer.append(((DataPacket) result).frame);
                    }
                }
            } catch (Throwable err) {
                Ac3Util.closeWithSuppressed(socket, err);
                throw err;
            }
            Ac3Util.closeWithSuppressed(socket, (Throwable) null);
            // Discards any frames still buffered, for example after a rejection.
            packetBuffer.primaryQueue.clear();
            packetBuffer.overflowQueue.clear();
            packetBuffer.keyPacket = null;
            packetBuffer.bufferedSize = 0;
            packetBuffer.primaryBytes = 0;
            packetBuffer.overflowed = false;
            packetBuffer.removedBytes = 0L;
            packetBuffer.removedCount = 0L;
            // Warns only when the sender ended the stream, not when approval, a stop or a
            // generation change ended it.
            if (!endedByApproval && this.running.get() && startGeneration == this.generation.get()) {
                AppLogger.warn("MirrorPlayback", "Mirror data gap; keeping surface for sender recovery");
            }
            AppLogger.info("MirrorStream", "Mirror data disconnected packets=" + mediaSink.packetCount);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Keeps one event connection at a time. A new socket replaces the previous one, and the
     * previous one is disconnected unless it is the same socket.
     */
    public final void acceptActiveConnection(Socket socket) throws SocketException {
        Socket previous = (Socket) this.activeSocket.getAndSet(socket);
        if (previous != null) {
            if (previous == socket) {
                previous = null;
            }
            if (previous != null) {
                this.clients.disconnect(previous);
            }
        }
        this.sessionId.set(0);
        try {
            readStream(socket, MirrorMode.EVENT);
        } finally {
            // Clears activeSocket only while it still holds this socket, so a newer connection
            // that replaced it stays registered.
            while (!this.activeSocket.compareAndSet(socket, null) && this.activeSocket.get() == socket) {
            }
        }
    }

    /**
     * Fills the whole buffer. It returns IDLE when a timeout hits before any byte and idleAllowed
     * is set. It returns TIMED_OUT when a timeout hits 5000 ms or more after the call began. It
     * returns CLOSED on end of stream or stop before the buffer is full. A zero-length buffer
     * completes at once.
     */
    public final ReadResult readFully(InputStream inputStream, byte[] buffer, boolean idleAllowed) throws IOException {
        int offset = 0;
        long startNanos = System.nanoTime();
        while (offset < buffer.length && this.running.get()) {
            try {
                int read = inputStream.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            } catch (SocketTimeoutException e) {
                if (idleAllowed && offset == 0) {
                    return ReadResult.IDLE;
                }
                if ((System.nanoTime() - startNanos) / 1000000 >= 5000) {
                    return ReadResult.TIMED_OUT;
                }
            }
        }
        return offset == buffer.length ? ReadResult.COMPLETE : ReadResult.CLOSED;
    }

    /**
     * Reads a 128-byte header, then a payload of the size it states. The header read may be idle,
     * but the payload read may not.
     */
    public final LoadResult readPacket(InputStream inputStream) throws IOException {
        LoadResult result;
        byte[] header = new byte[128];
        int ordinal = readFully(inputStream, header, true).ordinal();
        if (ordinal == 0) {
            // Header: little-endian payload size, type byte, flag byte, 8-byte little-endian value at offset 8
            int payloadSize = header[0] & 255 | ((header[1] & 255) << 8) | ((header[2] & 255) << 16) | ((header[3] & 255) << 24);
            int type = header[4] & 255;
            // The flag is set only for type 0 frames whose byte 5 has bit 0x10 set.
            boolean flagged = type == 0 && ((header[5] & 16) != 0);
            long value = 0;
            // Builds a 64-bit value from header bytes 8 to 15, least significant byte first.
            Iterator<Integer> indices = Ranges.range(0, 8).iterator();
            while (indices.hasNext()) {
                int index = ((IntIterator) indices).nextInt();
                value |= ((long) (header[index + 8] & 255)) << (index * 8);
            }
            // Sizes from 0 to 4194304 are accepted. A size with the top bit set reads as negative
            // and is rejected. Rejection returns Incomplete, which ends the data session.
            if (payloadSize < 0 || payloadSize >= 4194305) {
                AppLogger.warn("MirrorStream", "Rejected mirror payload size=" + payloadSize + " type=" + type);
                return Incomplete.INSTANCE;
            } else {
                byte[] payload = new byte[payloadSize];
                int payloadOrdinal = readFully(inputStream, payload, false).ordinal();
                if (payloadOrdinal == 0) {
                    result = new DataPacket(new MediaFrame(type, value, flagged, payload));
                } else if (payloadOrdinal == 1 || payloadOrdinal == 2) {
                    // A payload cut short by end of stream or by a stop is reported like a closed
                    // stream.
                    result = Incomplete.INSTANCE;
                } else {
                    if (payloadOrdinal != 3) {
                        throw new UnreachableException();
                    }
                    result = TimeoutResult.INSTANCE;
                }
                return result;
            }
        } else {
            // Ordinal 1 ends the session, and ordinal 2 is an idle read the caller skips.
            if (ordinal == 1) {
                return Incomplete.INSTANCE;
            }
            if (ordinal == 2) {
                return Skipped.INSTANCE;
            }
            if (ordinal != 3) {
                throw new UnreachableException();
            }
        }
        return TimeoutResult.INSTANCE;
    }

    /**
     * Returns the existing ports while running. Otherwise it binds all sockets, publishes them,
     * sets running and then starts the five listener jobs. Being synchronized, it cannot
     * interleave with close.
     */
    public synchronized final PortSet startListeners() {
        if (this.running.get()) {
            PortSet current = this.ports;
            if (current == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return current;
        }
        // If binding fails this throws before any field or flag changes, so the instance stays
        // stopped.
        ListenerSockets sockets = openListenerSockets();
        ServerSocket dataTcp = this.dataServer = sockets.dataTcp;
        this.controlServer = sockets.controlTcp;
        this.eventServer = sockets.eventTcp;
        this.dataSocket = sockets.dataUdp;
        this.controlSocket = sockets.controlUdp;
        int dataLocalPort = dataTcp.getLocalPort();
        int controlLocalPort = sockets.controlTcp.getLocalPort();
        int eventLocalPort = sockets.eventTcp.getLocalPort();
        PortSet portSet = new PortSet(dataLocalPort, controlLocalPort, eventLocalPort);
        this.ports = portSet;
        // running is set before the jobs start so that their loops do not exit immediately.
        this.running.set(true);
        ExecutorService service = Executors.newFixedThreadPool(5, new NamedThreadFactory(5));
        this.executor = service;
        this.clientPool = new TaskExecutor("castapp-mirror-client", 12);
        service.execute(new ListenerTask(this, sockets, 0));
        service.execute(new ListenerTask(this, sockets, 1));
        service.execute(new ListenerTask(this, sockets, 2));
        service.execute(new ListenerTask(this, sockets, 3));
        service.execute(new ListenerTask(this, sockets, 4));
        AppLogger.info("MirrorStream",
                "Mirror listeners ready data=" + dataLocalPort + " control=" + controlLocalPort + " event=" + eventLocalPort
                + " tcp+udp");
        // A difference from 7100/7101/7102 means at least one preferred port was taken and another
        // was bound.
        if (!portSet.equals(new PortSet(this.dataPort, this.controlPort, this.eventPort))) {
            AppLogger.warn("MirrorStream",
                    "Occupied preferred ports caused fallback from " + this.dataPort + "/" + this.controlPort + "/" + this.eventPort
                    + " to " + dataLocalPort + "/" + controlLocalPort + "/" + eventLocalPort);
        }
        return portSet;
    }

    /**
     * Receives datagrams until stop. Each datagram is parsed, and only frames on the DATA socket
     * from an accepted sender are fed to frameRelay. A SocketException, which closing the socket
     * produces, ends the loop. Other errors are logged while running and the loop continues.
     */
    public final void receiveUdp(DatagramSocket socket, MirrorMode kind) {
        // 65507 bytes is the largest UDP payload over IPv4, so no datagram is truncated.
        byte[] buffer = new byte[65507];
        while (this.running.get()) {
            try {
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagramPacket);
                byte[] data = datagramPacket.getData();
                MediaUtil.checkNotNullNamed(data, "getData(...)");
                // The buffer is reused, so the exact received slice is copied before parsing.
                UdpFrame frame = UdpFrame.parse(ByteArrays.copyOfRange(data, datagramPacket.getOffset(), datagramPacket.getOffset() + datagramPacket.getLength()));
                // The instanceof check also filters out a null parse result.
                if (kind == MirrorMode.DATA && (frame instanceof UdpFrame)) {
                    Function1 transform = this.sourceFilter;
                    String hostAddress = datagramPacket.getAddress().getHostAddress();
                    if (hostAddress == null) {
                        hostAddress = "";
                    }
                    if (((Boolean) transform.invoke(hostAddress)).booleanValue()) {
                        this.frameRelay.feed((UdpFrame) frame);
                    }
                }
            } catch (SocketException e) {
                return;
            } catch (Throwable err) {
                if (this.running.get()) {
                    AppLogger.warnWithCause(
                            "MirrorStream", "Mirror " + kind.label + " UDP failed", err);
                }
            }
        }
    }

    /** Starts the listeners if needed and returns their ports, for the SETUP answers. */
    public final PortSet encryptionContext() {
        return startListeners();
    }

    /**
     * Asks the sender for a fresh key frame by ending the current data session; the sender then
     * reconnects and begins with its codec configuration and a key frame. False when stopped.
     */
    public final Boolean requestKeyFrame() {
        if (!this.running.get()) {
            return Boolean.FALSE;
        }
        // Unlike disconnectAll, this leaves tracked clients and playback alone. It only ends data
        // sessions and resets the UDP relay.
        this.generation.incrementAndGet();
        this.frameRelay.reset();
        AppLogger.info("MirrorStream", "Mirror key frame requested");
        return Boolean.TRUE;
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
