/*
 * Runs one of several small jobs chosen by an integer kind, each reading the target and payload
 * passed to the constructor and casting them to the types that kind expects. Some kinds run once,
 * either to guard an activity action, run a purchase task and post its outcome, store a control
 * packet, update discovery or drop clients, or to resolve and apply the receiver's access state.
 * Kinds 13, 19, 28 and the default are blocking socket loops, meant to get a thread of their own.
 * Each loop rechecks its owner's running flag on every pass and returns once that flag is cleared
 * or the socket fails. The default loop reassembles Windows H.264 frames from authenticated
 * datagrams, can rebuild a lost packet from duplicate or parity data, and hands each complete
 * frame to the receiver's listener.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;

import androidx.media3.ui.PlayerView;

import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.ScreenMirrorActivity;
import com.ralsatro.receiver.update.UpdateActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


/**
 * The target and payload types depend on kind, so a task built with the wrong pair fails with a
 * ClassCastException when it runs, not when it is built.
 */
public final class DispatchTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The arguments come in the order (target, payload, kind), which differs from the order of the
     * fields.
     */
    public DispatchTask2(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Runs for kind 28 and blocks until the receiver's running flag is seen false or a receive
     * fails with something other than a timeout.
     */
    private final void receiveCursorLoop() {
        DatagramSocket socket = (DatagramSocket) this.payload;
        // The 45-byte buffer serves every receive, and a longer datagram is cut to 45 bytes by
        // DatagramSocket. Each packet is unwrapped before the next receive overwrites the buffer.
        byte[] receiveBuffer = new byte[45];
        while (true) {
            WindowsStreamReceiver receiver = (WindowsStreamReceiver) this.target;
            AtomicBoolean running = receiver.running;
            if (!running.get()) {
                return;
            }
            // The packet is built anew on each pass because receive shrinks a packet's length to
            // the size of the datagram just read. Reusing one packet would limit later reads to
            // the shortest datagram so far.
            DatagramPacket packet = new DatagramPacket(receiveBuffer, 45);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                // A read timeout, if the socket has one, only returns to the top so the running
                // flag is checked again.
                continue;
            } catch (Throwable e) {
                // Errors that come after the flag is cleared, such as the socket being closed
                // during shutdown, end the loop without being logged.
                if (running.get()) {
                    AppLogger.error("WindowsCursor", "Windows cursor receive failed", e);
                }
                return;
            }
            byte[] data = packet.getData();
            int length = packet.getLength();
            // Datagrams that unwrap rejects come back as null and are skipped.
            byte[] decoded = receiver.authenticator.unwrap(length, data);
            if (decoded == null) {
                continue;
            }
            CursorState cursorState;
            // Cursor packets start with the "MHC1" magic
            if (decoded.length >= 17) {
                if (decoded[0] == 77 && decoded[1] == 72 && decoded[2] == 67 && decoded[3] == 49) {
                    // The length check of at least 17 makes byte 16 safe to read. That byte
                    // becomes a boolean, and the big-endian ints at offsets 8 and 12 become the
                    // second and third arguments. Bytes 4 to 7 are not read.
                    cursorState = new CursorState(decoded[16] != 0, WindowsStreamReceiver.readBigEndianInt(8, decoded),
                            WindowsStreamReceiver.readBigEndianInt(12, decoded));
                } else {
                    cursorState = null;
                }
            } else {
                cursorState = null;
            }
            if (cursorState != null) {
                ((CursorListener) receiver.listener).onCursorState(cursorState);
            }
        }
    }

    @Override
    public final void run() {
        // Each case reads target and payload in its own way. A kind missing from this switch falls
        // to the default H.264 loop, not to a no-op.
        switch (this.kind) {
            case 5:
                {
                    ScreenMirrorActivity activity = (ScreenMirrorActivity) this.target;
                    if (activity != null) {
                        String expectedSessionId = (String) this.payload;
                        // The activity finishes only if its current sessionId still equals the id
                        // captured in the payload, so a delayed task for an old session leaves a
                        // newer session's screen open. The isFinishing check avoids a second
                        // finish.
                        if (MediaUtil.areEqual(activity.sessionId, expectedSessionId) && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                    return;
                }
            case 10:
                {
                    Function0 task = (Function0) this.target;
                    Set pendingIds = PurchaseActivity.pendingIds;
                    Object outcome;
                    // The task's return value or its throwable is held as a result value, so an
                    // exception in the task reaches the error path here and is not thrown to the
                    // executor.
                    try {
                        outcome = task.invoke();
                    } catch (Throwable e) {
                        outcome = new Failure(e);
                    }
                    boolean failed = outcome instanceof Failure;
                    PurchaseActivity activity = (PurchaseActivity) this.payload;
                    if (!failed) {
                        // On success the task must return a VerifiedEntitlement. This cast lies
                        // outside the try, so any other type throws from run.
                        VerifiedEntitlement purchaseResult = (VerifiedEntitlement) outcome;
                        // The completion callback goes through the activity's handler, so it runs
                        // on that handler's thread and not on the thread running this task.
                        activity.handler.post(() -> activity.onPaymentCompleted());
                    }
                    Throwable error = Results.exceptionOrNull(outcome);
                    if (error != null) {
                        // When Results.exceptionOrNull gives a throwable, a PurchaseErrorTask of
                        // kind 2 carrying it is posted to the same handler.
                        activity.handler.post(new PurchaseErrorTask(activity, error, 2));
                    }
                    return;
                }
            case 11:
                {
                    Set pendingIds = PurchaseActivity.pendingIds;
                    if (!((PurchaseActivity) this.target).isFinishing()) {
                        View view = (View) this.payload;
                        // The view takes focus only when it is VISIBLE (0) and enabled and its
                        // activity is not finishing. Otherwise the task does nothing.
                        if (view.getVisibility() == 0 && view.isEnabled()) {
                            view.requestFocus();
                        }
                    }
                    return;
                }
            case 12:
                {
                    kotlin.jvm.internal.Ref.ObjectRef dataSource = ((RaopPlayback) this.target).timing;
                    RaopControlPacket controlPacket = (RaopControlPacket) this.payload;
                    // A plain assignment into the playback's timing ref, replacing any packet
                    // stored earlier. Nothing else is signalled.
                    dataSource.element = controlPacket;
                    return;
                }
            case 13:
                {
                    // Kind 13 is the RAOP accept loop. accept blocks, so the running flag is only
                    // seen again after a connection arrives or the server socket is closed.
                    // Closing it raises a SocketException and ends the loop.
                    ServerSocket serverSocket = (ServerSocket) this.payload;
                    while (true) {
                        RaopServer server = (RaopServer) this.target;
                        AtomicBoolean running = server.running;
                        if (!running.get()) {
                            return;
                        }
                        Socket accept;
                        try {
                            accept = serverSocket.accept();
                        } catch (SocketException e) {
                            return;
                        } catch (Throwable e) {
                            if (running.get()) {
                                AppLogger.error("RaopAudio", "RAOP accept failed", e);
                            }
                            continue;
                        }
                        // When acceptCheck returns false, the new socket is closed at once. A
                        // failure while closing is ignored.
                        if (!(Boolean) server.acceptCheck.invoke()) {
                            try {
                                accept.close();
                                continue;
                            } catch (Throwable e) {
                                continue;
                            }
                        }
                        MediaUtil.checkNotNull(accept);
                        ClientTracker clients = server.clients;
                        // The socket is tracked before it is handed off, so the tracker already
                        // holds it while the session starts.
                        clients.track(accept);
                        TaskExecutor executor = server.executor;
                        if (executor != null && executor.tryExecute(new ClientSession(server, accept, 0))) {
                            continue;
                        }
                        // Reached when there is no executor or tryExecute refuses the
                        // ClientSession, so the tracker drops the socket that was just added.
                        clients.release(accept);
                    }
                }
            case 14:
                {
                    ProtocolCoordinator coordinator = (ProtocolCoordinator) this.target;
                    // A non-null SessionInfo closes both discovery registrars. A null one
                    // refreshes both registrars' config and then calls restoreDiscovery. Either
                    // registrar may be absent and is then skipped.
                    if ((SessionInfo) this.payload != null) {
                        NsdRegistrar primary = coordinator.airplayDiscovery;
                        if (primary != null) {
                            primary.close();
                        }
                        NsdRegistrar secondary = coordinator.raopDiscovery;
                        if (secondary != null) {
                            secondary.close();
                        }
                        AppLogger.info("ProtocolCoordinator", "Apple discovery paused after rejected session");
                        AppLogger.info("ProtocolCoordinator", "Apple discovery paused while receiver session is active");
                    } else {
                        NsdRegistrar primary = coordinator.airplayDiscovery;
                        if (primary != null) {
                            primary.updateConfig();
                        }
                        NsdRegistrar secondary = coordinator.raopDiscovery;
                        if (secondary != null) {
                            secondary.updateConfig();
                        }
                        coordinator.restoreDiscovery();
                        AppLogger.info("ProtocolCoordinator", "Apple discovery restored after receiver session ended");
                    }
                    return;
                }
            case 15:
                {
                    ProtocolCoordinator coordinator = (ProtocolCoordinator) this.target;
                    RtspControlServer airPlayServer = coordinator.airplayServer;
                    String sourceAddress = (String) this.payload;
                    int airPlayDisconnected;
                    if (airPlayServer != null) {
                        // Builds a PredicateFilter from the rejected source address, and each
                        // server disconnects the control clients that match it. When a server is
                        // absent its count stays 0. The second constructor argument differs
                        // between the two servers (0 here, 4 for RAOP).
                        PredicateFilter filter = new PredicateFilter(sourceAddress, 0);
                        airPlayDisconnected = airPlayServer.stopLock.disconnectMatching(filter);
                    } else {
                        airPlayDisconnected = 0;
                    }
                    RaopServer raopServer = coordinator.raopServer;
                    int raopDisconnected;
                    if (raopServer != null) {
                        PredicateFilter filter = new PredicateFilter(sourceAddress, 4);
                        raopDisconnected = raopServer.clients.disconnectMatching(filter);
                    } else {
                        raopDisconnected = 0;
                    }
                    // Logs how many clients each server dropped, for example airPlay=1 raop=0.
                    AppLogger.info("ProtocolCoordinator",
                            "Rejected Apple source disconnected control clients airPlay=" + airPlayDisconnected
                            + " raop=" + raopDisconnected);
                    return;
                }
            case 16:
                {
                    ExecutorService backgroundExecutor = ReceiverService.backgroundExecutor;
                    AccessState started = AccessState.STARTED;
                    AccessState state = (AccessState) this.target;
                    ReceiverService service = (ReceiverService) this.payload;
                    // STARTED, NETWORK_UNAVAILABLE and SERVER_ERROR lead to an entitlement
                    // recheck. Every other state stops the runtime with the reason that
                    // FontCacheUtil.resolveReason maps it to.
                    if (state != started && !CollectionUtils.setOf(new AccessState[]{AccessState.NETWORK_UNAVAILABLE, AccessState.SERVER_ERROR}).contains(state)) {
                        SubscriptionState status = FontCacheUtil.resolveReason(state);
                        boolean notify;
                        // The switch works on ordinals, so reordering or adding AccessState
                        // constants changes which states notify. Only ordinals 1, 2 and 3 notify.
                        // For example, ordinal 2 calls stopRuntime(status, true), and any ordinal
                        // above 9 throws UnhandledStateException.
                        switch (state.ordinal()) {
                            case 0:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                notify = false;
                                break;
                            case 1:
                            case 2:
                            case 3:
                                notify = true;
                                break;
                            default:
                                throw new UnhandledStateException();
                        }
                        service.stopRuntime(status, notify);
                    } else {
                        Object outcome;
                        // A failed recheck is logged and not rethrown, so the task ends normally
                        // either way.
                        try {
                            service.recheckEntitlement();
                            outcome = UnitValue.INSTANCE;
                        } catch (Throwable e) {
                            outcome = new Failure(e);
                        }
                        Throwable error = Results.exceptionOrNull(outcome);
                        if (error != null) {
                            AppLogger.error("ReceiverService", "Runtime access apply failed", error);
                        }
                    }
                    return;
                }
            case 17:
                {
                    Set states = ReceiverAccessChecker.states;
                    Context context = (Context) this.target;
                    MediaUtil.checkNotNull(context);
                    // The state is resolved on whichever thread runs this task. Only the follow-up
                    // ActionRunnable, of kind 16 and carrying the state, the context and the
                    // callback, is posted to the main handler.
                    AccessState state = ReceiverAccessChecker.resolve(context);
                    Handler mainHandler = ReceiverService.mainHandler;
                    Function1 callback = (Function1) this.payload;
                    mainHandler.post(new ActionRunnable(state, context, callback, 16));
                    return;
                }
            case 19:
                {
                    // Kind 19 answers SSDP searches. The 8192-byte buffer is reused, and each
                    // parsed request gets every response that the responder builds for its search
                    // target, sent back to the sender's address and port.
                    DatagramSocket socket = (MulticastSocket) this.payload;
                    byte[] receiveBuffer = new byte[8192];
                    while (true) {
                        SsdpDiscovery discovery = (SsdpDiscovery) this.target;
                        AtomicBoolean running = discovery.running;
                        if (!running.get()) {
                            return;
                        }
                        try {
                            DatagramPacket packet = new DatagramPacket(receiveBuffer, 8192);
                            socket.receive(packet);
                            byte[] data = packet.getData();
                            SsdpMessage message = CheckUtil.parseSsdpMessage(packet.getLength(), data);
                            // Datagrams that parseSsdpMessage cannot turn into a message are
                            // ignored.
                            if (message == null) {
                                continue;
                            }
                            // A failing send jumps to the catch clauses below, so the rest of the
                            // responses for that request are not sent.
                            for (byte[] response : (ArrayList<byte[]>) discovery.responder.buildSearchResponses(message.searchTarget)) {
                                int length = response.length;
                                InetAddress address = packet.getAddress();
                                int port = packet.getPort();
                                socket.send(new DatagramPacket(response, length, address, port));
                            }
                        } catch (SocketTimeoutException e) {} catch (SocketException e) {
                            // Timeouts only loop again. A SocketException ends the loop and logs a
                            // warning only while running. Any other exception is logged by class
                            // name and the loop keeps going.
                            if (running.get()) {
                                AppLogger.warn("SsdpDiscovery", "Discovery socket closed unexpectedly");
                            }
                            return;
                        } catch (Exception e) {
                            AppLogger.warn("SsdpDiscovery", "Discovery receive failed: ".concat(e.getClass().getSimpleName()));
                        }
                    }
                }
            case 20:
                {
                    Activity activity = (UpdateActivity) this.target;
                    // The callback runs only while the activity is neither finishing nor
                    // destroyed, so it never acts on a torn-down screen.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ((Function0) this.payload).invoke();
                    }
                    return;
                }
            case 28:
                receiveCursorLoop();
                return;
            default:
                {
                    // The default case is the H.264 reassembly loop. All its state is local, so
                    // each run of this task starts with empty assemblies and counters.
                    DatagramSocket socket = (DatagramSocket) this.payload;
                    WindowsStreamReceiver receiver = (WindowsStreamReceiver) this.target;
                    // Datagrams longer than 1528 bytes are cut to that size by DatagramSocket.
                    // This matters because the extended formats check payload lengths exactly.
                    byte[] receiveBuffer = new byte[1528];
                    // Both collections keep insertion order, so the first key is the oldest. The
                    // eviction loops below depend on that.
                    LinkedHashMap assemblies = new LinkedHashMap<>();
                    LinkedHashSet completedFrames = new LinkedHashSet<>();
                    long startedAt = SystemClock.elapsedRealtime();
                    long packetCount = 0L;
                    long frameCount = 0L;
                    long recoveredCount = 0L;
                    int silenceLogged = 0;
                    while (true) {
                        AtomicBoolean running = receiver.running;
                        if (!running.get()) {
                            return;
                        }
                        DatagramPacket packet = new DatagramPacket(receiveBuffer, 1528);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            // The no-packet warning is checked only on timeouts, fires at most
                            // once, and only when nothing has arrived in the first 2000 ms.
                            if (silenceLogged == 0 && packetCount == 0L && SystemClock.elapsedRealtime() - startedAt > 2000L) {
                                AppLogger.warn("WindowsH264", "No Windows H.264 packets received on " + socket.getLocalPort());
                                silenceLogged = 1;
                            }
                            continue;
                        } catch (Throwable e) {
                            if (running.get()) {
                                AppLogger.error("WindowsH264", "Windows H.264 receive failed", e);
                            }
                            return;
                        }
                        // Counts every datagram, including ones that fail unwrap. A stream that
                        // arrives but fails authentication therefore never triggers the silence
                        // warning.
                        packetCount += 1L;
                        byte[] data = packet.getData();
                        int length = packet.getLength();
                        byte[] decoded = receiver.authenticator.unwrap(length, data);
                        if (decoded != null) {
                            int decodedLength = decoded.length;
                            // The three prefix checks pick the format. Plain needs more than 20
                            // bytes, while the duplicate and parity formats need more than 24. If
                            // several prefixes match, parity wins over duplicate, and duplicate
                            // wins over plain.
                            int plainFormat = decodedLength > 20 && CommonUtils.hasMhvPrefix(decoded, '1') ? 1 : 0;
                            int duplicateFormat;
                            if (decodedLength > 24 && CommonUtils.hasMhvPrefix(decoded, '2')) {
                                duplicateFormat = 1;
                            } else {
                                duplicateFormat = 0;
                            }
                            int parityFormat;
                            if (decodedLength > 24 && CommonUtils.hasMhvPrefix(decoded, '3')) {
                                parityFormat = 1;
                            } else {
                                parityFormat = 0;
                            }
                            H264Frame frame = null;
                            // Any rejection inside this block leaves frame null, either by break
                            // parse or by falling through the if branches.
                            parse: {
                                if (plainFormat != 0 || duplicateFormat != 0 || parityFormat != 0) {
                                    int extended;
                                    if (duplicateFormat == 0 && parityFormat == 0) {
                                        extended = 0;
                                    } else {
                                        extended = 1;
                                    }
                                    int mode;
                                    if (parityFormat != 0) {
                                        mode = 3;
                                    } else if (duplicateFormat != 0) {
                                        mode = 2;
                                    } else {
                                        mode = 1;
                                    }
                                    int headerSize;
                                    if (extended != 0) {
                                        headerSize = 24;
                                    } else {
                                        headerSize = 20;
                                    }
                                    // Header layout: frame id in bytes 4 to 7, packet index in 8
                                    // and 9, packet total in 10 and 11 (both unsigned 16-bit
                                    // big-endian), a 64-bit big-endian timestamp in 12 to 19, and
                                    // in the extended formats the frame size in 20 to 23. The
                                    // payload starts at headerSize.
                                    int frameId = WindowsStreamReceiver.readBigEndianInt(4, decoded);
                                    // Packets for a frame id among the recently completed ones are
                                    // dropped, so late or redundant copies cannot start a new
                                    // assembly.
                                    if (!completedFrames.contains(frameId)) {
                                        int packetIndex = (decoded[8] & 0xff) << 8 | decoded[9] & 0xff;
                                        int totalHigh = (decoded[10] & 0xff) << 8;
                                        int packetTotal = decoded[11] & 0xff | totalHigh;
                                        long timestamp = 0L;
                                        for (int offset = 0; offset < 8; offset++) {
                                            timestamp = timestamp << 8 | decoded[12 + offset] & 0xffL;
                                        }
                                        int frameSize;
                                        if (extended != 0) {
                                            frameSize = WindowsStreamReceiver.readBigEndianInt(20, decoded);
                                        } else {
                                            frameSize = 0;
                                        }
                                        // Redundant packets are numbered after the regular ones
                                        int redundancyIndex;
                                        // In the duplicate format, only index == total counts as
                                        // redundant (slot 0). In the parity format, indexes total
                                        // and total+1 map to slots 0 and 1, or only total when the
                                        // frame has a single packet. For example, with total 5,
                                        // index 6 gives slot 1, while index 7 is rejected because
                                        // min(2,5)+5 = 7.
                                        if (duplicateFormat != 0 && packetIndex == packetTotal) {
                                            redundancyIndex = 0;
                                        } else if (parityFormat != 0 && packetTotal <= packetIndex
                                                && packetIndex < Math.min(2, packetTotal) + packetTotal) {
                                            redundancyIndex = packetIndex - packetTotal;
                                        } else {
                                            redundancyIndex = -1;
                                        }
                                        int redundant;
                                        if (redundancyIndex >= 0) {
                                            redundant = 1;
                                        } else {
                                            redundant = 0;
                                        }
                                        // Accepts totals from 1 to 8192, data indexes below total,
                                        // and in extended formats a frame size from 1 to 8388608.
                                        // Plain packets have no size check.
                                        if (1 <= packetTotal && packetTotal < 8193
                                                && (redundant != 0 || packetIndex >= 0 && packetIndex < packetTotal)
                                                && (extended == 0 || 1 <= frameSize && frameSize < 8388609)) {
                                            if (extended != 0) {
                                                // Each packet carries at most 1300 payload bytes
                                                int payloadLength = decodedLength - headerSize;
                                                // The total must equal the size divided by 1300,
                                                // rounded up. For example, size 2700 gives
                                                // (2700+1299)/1300 = 3 packets. The last data packet
                                                // then holds 2700-2*1300 = 100 bytes and the others
                                                // 1300.
                                                if (packetTotal != (frameSize + 1299) / 1300) {
                                                    frame = null;
                                                    break parse;
                                                }
                                                int expectedLength;
                                                // A parity slot r covers data indexes r, r+2, and so
                                                // on, and must be as long as the longest of them.
                                                // With size 2700 and 3 packets, slot 0 covers 0 and
                                                // 2, so its length is max(1300,100) = 1300. With
                                                // size 1000 and 1 packet, slot 0 is 1000 bytes.
                                                if (redundancyIndex >= 0 && parityFormat != 0) {
                                                    expectedLength = 0;
                                                    for (int index = redundancyIndex; index < packetTotal; index += 2) {
                                                        int lastIndex = packetTotal - 1;
                                                        expectedLength = Math.max(expectedLength, index == lastIndex ? frameSize - lastIndex * 1300 : 1300);
                                                    }
                                                } else if (redundancyIndex >= 0) {
                                                    expectedLength = Math.min(1300, frameSize);
                                                } else {
                                                    int lastIndex = packetTotal - 1;
                                                    expectedLength = packetIndex == lastIndex ? frameSize - lastIndex * 1300 : 1300;
                                                }
                                                // In extended formats, a payload that does not have
                                                // exactly the expected length is rejected before it
                                                // touches any assembly.
                                                if (payloadLength != expectedLength) {
                                                    frame = null;
                                                    break parse;
                                                }
                                            }
                                            // Plain frames carry no size, so they use a null size
                                            // key. This is what the first packet's assembly is
                                            // later compared against.
                                            Integer sizeKey = frameSize;
                                            if (extended == 0) {
                                                sizeKey = null;
                                            }
                                            Integer idKey = frameId;
                                            Object existing = assemblies.get(idKey);
                                            if (existing == null) {
                                                // The first accepted packet of a frame id fixes that
                                                // assembly's packet total, size and mode.
                                                existing = new H264FrameAssembly(packetTotal, sizeKey, mode);
                                                assemblies.put(idKey, existing);
                                            }
                                            H264FrameAssembly assembly = (H264FrameAssembly) existing;
                                            int expectedPackets = assembly.packetCount;
                                            // Later packets whose total, size or mode disagree
                                            // with the assembly are ignored, and the frame is left
                                            // null.
                                            if (expectedPackets == packetTotal && MediaUtil.areEqual(assembly.frameSize, sizeKey)) {
                                                int assemblyMode = assembly.mode;
                                                if (assemblyMode == mode) {
                                                    byte[][] fragments = assembly.fragments;
                                                    byte[] frameBuffer = assembly.frameBuffer;
                                                    boolean[] received = assembly.received;
                                                    byte[][] parityPackets = assembly.parityPackets;
                                                    if (redundant != 0) {
                                                        // The end offset works out to decodedLength, so the
                                                        // copy is the whole payload after the header.
                                                        byte[] copy = ArrayUtil.copyRange(decoded, headerSize, decodedLength - headerSize + headerSize);
                                                        // Only the first copy of each redundant packet is
                                                        // kept. Repeats are ignored, and so are parity slots
                                                        // outside parityPackets.
                                                        if (assemblyMode == 2) {
                                                            if (assembly.duplicate == null) {
                                                                assembly.duplicate = copy;
                                                            }
                                                        } else if (redundancyIndex >= 0 && redundancyIndex < parityPackets.length
                                                                && parityPackets[redundancyIndex] == null) {
                                                            parityPackets[redundancyIndex] = copy;
                                                        }
                                                    } else {
                                                        int payloadLength = decodedLength - headerSize;
                                                        // A data index is stored only on its first arrival,
                                                        // so receivedCount counts distinct packets. The
                                                        // payload goes to offset packetIndex*1300 when the
                                                        // assembly has a frameBuffer, and otherwise into its
                                                        // own fragment.
                                                        if (!received[packetIndex]) {
                                                            if (frameBuffer != null) {
                                                                ArrayUtil.copyInto(packetIndex * 1300, headerSize, headerSize + payloadLength, decoded, frameBuffer);
                                                            } else {
                                                                MediaUtil.checkNotNull(fragments);
                                                                fragments[packetIndex] = ArrayUtil.copyRange(decoded, headerSize, headerSize + payloadLength);
                                                            }
                                                            received[packetIndex] = true;
                                                            assembly.sizes[packetIndex] = payloadLength;
                                                            assembly.receivedCount++;
                                                        }
                                                    }
                                                    // Keep at most 8 frames in progress
                                                    while (assemblies.size() > 8) {
                                                        // Removes the oldest-inserted frame id until at most
                                                        // 8 remain. This can evict the current assembly, but
                                                        // its local reference is still used for the rest of
                                                        // this pass.
                                                        Set keys = assemblies.keySet();
                                                        assemblies.remove(CollectionExt.first(keys));
                                                    }
                                                    int receivedCount = assembly.receivedCount;
                                                    if (receivedCount < expectedPackets) {
                                                        if (assemblyMode == 2) {
                                                            // In duplicate mode, recovery is tried only when
                                                            // exactly one data packet is missing. The scan finds
                                                            // the first index with received false, and recover
                                                            // is called only if the duplicate has already
                                                            // arrived.
                                                            if (receivedCount == expectedPackets - 1) {
                                                                int receivedLength = received.length;
                                                                int missingIndex = 0;
                                                                while (true) {
                                                                    if (missingIndex < receivedLength) {
                                                                        if (received[missingIndex]) {
                                                                            missingIndex++;
                                                                            continue;
                                                                        }
                                                                    } else {
                                                                        missingIndex = -1;
                                                                    }
                                                                    if (missingIndex >= 0) {
                                                                        byte[] duplicate = assembly.duplicate;
                                                                        if (duplicate == null) {
                                                                            break;
                                                                        }
                                                                        assembly.recover(missingIndex, duplicate, new RecordLambda(20));
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        } else if (assemblyMode == 3) {
                                                            // Recovery is only possible when each parity group misses at most one packet
                                                            int parity = 0;
                                                            // The first pass counts the missing indexes of each
                                                            // parity (index % 2) and gives up if either group
                                                            // misses two or more. For example, with 5 packets
                                                            // and 1 and 4 missing, each group misses one and
                                                            // both can be recovered. With 0 and 2 missing, group
                                                            // 0 misses two and nothing is recovered.
                                                            while (true) {
                                                                if (parity >= 2) {
                                                                    // For each group, the lowest missing index of that
                                                                    // parity is rebuilt from the group's parity packet,
                                                                    // but only if that packet has arrived.
                                                                    for (int group = 0; group < 2; group++) {
                                                                        Object emptyRange = NumberRange.EMPTY;
                                                                        int lastIndex = received.length - 1;
                                                                        Iterator iterator = new NumberRange(0, lastIndex, 1).iterator();
                                                                        Object candidate;
                                                                        int index;
                                                                        do {
                                                                            if (!((IntProgressionIterator) iterator).hasNext) {
                                                                                candidate = null;
                                                                                break;
                                                                            }
                                                                            candidate = ((IntIterator) iterator).next();
                                                                            index = ((Number) candidate).intValue();
                                                                        } while ((index % 2 == group && !received[index]
                                                                                ? 1 : 0) == 0);
                                                                        Integer missing = (Integer) candidate;
                                                                        if (missing != null) {
                                                                            int missingIndex = missing;
                                                                            byte[] parityPacket = parityPackets[group];
                                                                            if (parityPacket != null) {
                                                                                assembly.recover(missingIndex, parityPacket, new ParityStep(group));
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                                Object emptyRange = NumberRange.EMPTY;
                                                                int lastIndex = received.length - 1;
                                                                IntProgression range = new NumberRange(0, lastIndex, 1);
                                                                int missingCount;
                                                                if (range instanceof Collection
                                                                        && ((Collection) range).isEmpty()) {
                                                                    missingCount = 0;
                                                                } else {
                                                                    Iterator iterator = range.iterator();
                                                                    missingCount = 0;
                                                                    while (((IntProgressionIterator) iterator).hasNext) {
                                                                        int index = ((IntIterator) iterator).nextInt();
                                                                        if (index % 2 == parity && !received[index] && ++missingCount < 0) {
                                                                            throw new ArithmeticException("Count overflow has happened.");
                                                                        }
                                                                    }
                                                                }
                                                                if (missingCount > 1) {
                                                                    break;
                                                                }
                                                                parity++;
                                                            }
                                                        }
                                                    }
                                                    AssembledFrame assembled;
                                                    // The frame is complete only when the received count
                                                    // equals the total that the assembly was created
                                                    // with.
                                                    if (assembly.receivedCount != expectedPackets) {
                                                        assembled = null;
                                                    } else {
                                                        // Without a frameBuffer, the fragments are joined in
                                                        // index order, and null fragments add nothing.
                                                        if (frameBuffer == null) {
                                                            if (fragments == null) {
                                                                frameBuffer = new byte[0];
                                                            } else {
                                                                int totalLength = 0;
                                                                for (byte[] fragment : fragments) {
                                                                    totalLength += fragment != null ? fragment.length : 0;
                                                                }
                                                                frameBuffer = new byte[totalLength];
                                                                int offset = 0;
                                                                for (byte[] fragment : fragments) {
                                                                    if (fragment != null) {
                                                                        ArrayUtil.copyIntoDefault(fragment, frameBuffer, offset, 0, 0, 12);
                                                                    }
                                                                    offset += fragment != null ? fragment.length : 0;
                                                                }
                                                            }
                                                        }
                                                        // The frame is marked recovered when the assembly's
                                                        // recoveredCount is above zero.
                                                        boolean recovered = assembly.recoveredCount > 0;
                                                        assembled = new AssembledFrame(frameBuffer, recovered);
                                                    }
                                                    if (assembled != null) {
                                                        assemblies.remove(Integer.valueOf(frameId));
                                                        // A finished id leaves the assemblies and joins the
                                                        // completed set, which drops its oldest entries once
                                                        // it holds more than 64.
                                                        completedFrames.add(frameId);
                                                        // Remember the last 64 completed frames to drop late packets
                                                        while (completedFrames.size() > 64) {
                                                            completedFrames.remove(CollectionExt.first(completedFrames));
                                                        }
                                                        byte[] frameData = assembled.data;
                                                        boolean recovered = assembled.recovered;
                                                        frame = new H264Frame(frameId, timestamp, recovered, frameData);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        frame = null;
                                    }
                                } else {
                                    frame = null;
                                }
                            }
                            if (frame != null) {
                                // Both counters grow only for frames handed on. The listener gets
                                // each frame on this receive thread, so a slow onFrame delays the
                                // next receive.
                                frameCount += 1L;
                                if (frame.recovered) {
                                    recoveredCount += 1L;
                                }
                                // Logs the first three frames and then every 300th, for example
                                // frames 1, 2, 3, 300 and 600.
                                if (frameCount <= 3L || frameCount % 300L == 0L) {
                                    int frameBytes = frame.data.length;
                                    AppLogger.info("WindowsH264",
                                            "Windows H.264 frame=" + frame.frameId + " bytes=" + frameBytes + " frames=" + frameCount
                                            + " recovered=" + recoveredCount);
                                }
                                ((FrameSink) receiver.listener).onFrame(frame);
                            }
                        }
                    }
                }
        }
    }
}
