package core;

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

import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

/**
 * Runs one of several jobs, picked by kind. The target and payload are cast to different types for
 * each kind, so a mismatched pair fails with ClassCastException when the job runs. Kinds 13, 19
 * and 28, and every kind outside 0 to 28, are blocking receive loops. They return only once their
 * running flag is cleared or their socket fails, so they need a thread of their own.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    private final void receiveCursorLoop() {
        DatagramSocket socket = (DatagramSocket) this.payload;
        // Cursor datagrams longer than 45 bytes are truncated by the socket.
        byte[] receiveBuffer = new byte[45];
        while (true) {
            WindowsStreamReceiver receiver = (WindowsStreamReceiver) this.target;
            AtomicBoolean running = receiver.running;
            // The flag is checked only between receives. A receive timeout on the socket lets the
            // loop notice a stop request even when no packets arrive.
            if (!running.get()) {
                return;
            }
            DatagramPacket packet = new DatagramPacket(receiveBuffer, 45);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                // A timeout only means no packet arrived. The loop goes round to check the running
                // flag again.
                continue;
            } catch (Throwable e) {
                // Logged only while still running, so closing the socket during shutdown is not
                // reported as a failure.
                if (running.get()) {
                    AppLogger.error("WindowsCursor", "Windows cursor receive failed", e);
                }
                return;
            }
            byte[] data = packet.getData();
            int length = packet.getLength();
            byte[] decoded = receiver.packetDecoder.decode(length, data);
            // Packets that fail to decode are skipped silently, as are short packets or ones with
            // the wrong magic.
            if (decoded == null) {
                continue;
            }
            CursorState cursorState;
            // Cursor packets start with the "MHC1" magic
            if (decoded.length >= 17) {
                if (decoded[0] == 77 && decoded[1] == 72 && decoded[2] == 67 && decoded[3] == 49) {
                    // Needs at least 17 bytes: a flag at byte 16 and two ints read from offsets 8
                    // and 12.
                    cursorState = new CursorState(decoded[16] != 0, WindowsStreamReceiver.readInt(8, decoded),
                            WindowsStreamReceiver.readInt(12, decoded));
                } else {
                    cursorState = null;
                }
            } else {
                cursorState = null;
            }
            if (cursorState != null) {
                ((CursorListener) receiver.callback).onCursorState(cursorState);
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    SessionHost host = (SessionHost) this.target;
                    LegacyStub stub = host.stub;
                    SessionPlayer player = (SessionPlayer) this.payload;
                    // The host keeps the player and its listener so they can be reached later
                    // through these fields.
                    host.player = player;
                    PlayerListener listener = new PlayerListener(host, player);
                    player.addListener(listener);
                    host.playerListener = listener;
                    // A failure to notify the callbacks is logged, and the session is still
                    // activated below.
                    try {
                        if (false) {
                            throw (RemoteException) null;
                        }
                        stub.callbacks.onPlayerChanged(0, player);
                    } catch (RemoteException e) {
                        CommonUtil.logWarning("MediaSessionImpl", "Exception in using media1 API", e);
                    }
                    ((CompatSession) stub.compatHolder.session).mediaSession.setActive(true);
                    Object defaultState = PlayerState.DEFAULT;
                    PlaybackError playerError = player.getPlayerError();
                    SessionPosition sessionPosition = player.getSessionPositionInfo();
                    PositionSnapshot oldPosition = player.getPositionInfo();
                    PositionSnapshot newPosition = player.getPositionInfo();
                    PlaybackParams playbackParameters = player.getPlaybackParameters();
                    int repeatMode = player.getRepeatMode();
                    boolean shuffleModeEnabled = player.getShuffleModeEnabled();
                    VideoDimensions videoSize = player.getVideoSize();
                    MediaTimeline timeline = player.getTimeline();
                    // Values behind an unavailable command fall back to defaults: empty metadata,
                    // cues and tracks, default audio attributes, and volume 1.0.
                    MediaInfo playlistMetadata = player.isCommandAvailable(18) ? player.getPlaylistMetadata() : MediaInfo.EMPTY;
                    float volume;
                    if (player.isCommandAvailable(22)) {
                        player.verifyApplicationThread();
                        CorePlayer corePlayer = player.player;
                        corePlayer.verifyThread();
                        volume = corePlayer.volume;
                    } else {
                        volume = 1.0F;
                    }
                    AudioAttrs audioAttributes = player.isCommandAvailable(21) ? player.getAudioAttributes() : AudioAttrs.DEFAULT;
                    CueList cues = player.isCommandAvailable(28) ? player.getCurrentCues() : CueList.EMPTY;
                    DeviceDetails deviceInfo = player.getDeviceInfo();
                    if (player.isCommandAvailable(23)) {
                        player.verifyApplicationThread();
                        player.player.verifyThread();
                    }
                    if (player.isCommandAvailable(23)) {
                        player.verifyApplicationThread();
                        player.player.verifyThread();
                    }
                    boolean playWhenReady = player.getPlayWhenReady();
                    int suppressionReason = player.getPlaybackSuppressionReason();
                    int playbackState = player.getPlaybackState();
                    boolean playing = player.isPlaying();
                    boolean loading = player.isLoading();
                    MediaInfo mediaMetadata = player.getMediaMetadata();
                    long seekBackIncrement = player.getSeekBackIncrement();
                    long seekForwardIncrement = player.getSeekForwardIncrement();
                    player.verifyApplicationThread();
                    CorePlayer corePlayer = player.player;
                    corePlayer.verifyThread();
                    long maxSeekToPreviousMs = corePlayer.maxSeekToPreviousMs;
                    TrackSet tracks = player.isCommandAvailable(30) ? player.getCurrentTracks() : TrackSet.EMPTY;
                    TrackSelectionParams trackSelection = player.getTrackSelectionParameters();
                    // Builds the host's first state snapshot straight from the player. The same
                    // position info is passed as both the old and the new position.
                    host.playerState = new PlayerState(playerError, 0, sessionPosition, oldPosition, newPosition, 0,
                            playbackParameters, repeatMode, shuffleModeEnabled, videoSize, timeline, 0, playlistMetadata,
                            volume, audioAttributes, cues, deviceInfo, 0, false, playWhenReady, 1, suppressionReason,
                            playbackState, playing, loading, mediaMetadata, seekBackIncrement, seekForwardIncrement,
                            maxSeekToPreviousMs, tracks, trackSelection);
                    // Copies the player's available commands to the host after the state is set.
                    host.setAvailableCommands(player.getAvailableCommands());
                    return;
                }
            case 1:
                {
                    CommandResultHolder holder = (CommandResultHolder) this.target;
                    CommandResult result;
                    resolved: {
                        Exception failure;
                        try {
                            if (false) {
                                throw (ExecutionException) null;
                            }
                            if (false) {
                                throw (InterruptedException) null;
                            }
                            result = (CommandResult) holder.result;
                            CheckUtil.checkNotNull(result, "SessionResult must not be null");
                            break resolved;
                        } catch (CancellationException e) {
                            CommonUtil.logWarningWithCause("MediaSessionLegacyStub", "Custom command cancelled", e);
                            // A cancelled command is reported with result code 1.
                            result = new CommandResult(1);
                            break resolved;
                        } catch (ExecutionException e) {
                            failure = e;
                        } catch (InterruptedException e) {
                            failure = e;
                        }
                        CommonUtil.logWarningWithCause("MediaSessionLegacyStub", "Custom command failed", failure);
                        // Execution failure or interruption is reported with result code -1.
                        result = new CommandResult(-1);
                    }
                    // The code and extras of whichever result was chosen are sent to the waiting
                    // ResultReceiver.
                    Bundle extras = result.extras;
                    ((ResultReceiver) this.payload).send(result.code, extras);
                    return;
                }
            case 2:
                {
                    ControllerRegistry registry = (ControllerRegistry) this.target;
                    IBinder binder = ((RemoteControllerCallback) (ControllerCallback) this.payload).binder;
                    ConnectedControllers controllers = registry.controllers;
                    // Removes the controller bound to this binder. An unknown binder is a no-op.
                    ControllerRecord record = controllers.findByBinder(binder);
                    if (record != null) {
                        controllers.remove(record);
                    }
                    return;
                }
            case 3:
                ((ControllerRegistry) this.target).controllers.release((ControllerRecord) this.payload);
                return;
            case 4:
                ((PendingCallback) this.target).deliver(this.payload);
                return;
            case 5:
                {
                    ScreenMirrorActivity activity = (ScreenMirrorActivity) this.target;
                    if (activity != null) {
                        String expectedSessionId = (String) this.payload;
                        // Closes only if the activity still shows the same session and is not
                        // already finishing. A stale request for an earlier session therefore
                        // cannot close a newer one. A null activity is allowed.
                        if (MediaUtil.areEqual(activity.sessionId, expectedSessionId) && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                    return;
                }
            case 6:
                {
                    ConnectivityWatcher watcher = (ConnectivityWatcher) this.target;
                    // Listens for the connectivity-change broadcast on the given context. The
                    // receiver forwards to this watcher.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    ConnectivityReceiver receiver = new ConnectivityReceiver(2, watcher);
                    ((Context) this.payload).registerReceiver(receiver, intentFilter);
                    return;
                }
            case 7:
                {
                    ConnectivityWatcher watcher = (ConnectivityWatcher) ((ConnectivityReceiver) this.target).owner;
                    Context context = (Context) this.payload;
                    // A missing ConnectivityManager, or a SecurityException while reading the
                    // active network, gives 0.
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                    int networkType;
                    resolved: {
                        unavailable: {
                            if (connectivityManager != null) {
                                NetworkInfo activeNetworkInfo;
                                try {
                                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                                } catch (SecurityException e) {
                                    break unavailable;
                                }
                                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                                    int type = activeNetworkInfo.getType();
                                    if (type != 0) {
                                        // TYPE_WIFI maps to 2. WiMAX (6) maps to 5, Ethernet (9)
                                        // to 7, and any other non-mobile type to 8.
                                        if (type == 1) {
                                            networkType = 2;
                                            break resolved;
                                        }
                                        networkType = 4;
                                        // Types 4 and 5 are mobile variants. Like TYPE_MOBILE,
                                        // they fall through to classification by subtype.
                                        if (type != 4 && type != 5) {
                                            if (type != 6) {
                                                if (type != 9) {
                                                    networkType = 8;
                                                    break resolved;
                                                }
                                                networkType = 7;
                                                break resolved;
                                            }
                                            networkType = 5;
                                            break resolved;
                                        }
                                    } else {
                                        networkType = 4;
                                    }
                                    // Mobile connections are classified by their subtype
                                    switch (activeNetworkInfo.getSubtype()) {
                                        case 1:
                                        case 2:
                                            networkType = 3;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            break;
                                        case 13:
                                            networkType = 5;
                                            break;
                                        case 18:
                                            networkType = 2;
                                            break;
                                        case 20:
                                            // NR (subtype 20) maps to 9 only from API 29. Earlier
                                            // releases get 0.
                                            networkType = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                                            break;
                                        default:
                                            networkType = 6;
                                            break;
                                    }
                                    break resolved;
                                }
                                // A network that is present but not connected maps to 1.
                                networkType = 1;
                                break resolved;
                            }
                        }
                        networkType = 0;
                    }
                    // From API 31, an LTE result goes through a telephony display-info callback
                    // instead of a direct update. The callback is registered on the watcher's
                    // executor and removed again straight away.
                    if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                        try {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                            DisplayInfoCallback callback = new DisplayInfoCallback(watcher);
                            telephonyManager.registerTelephonyCallback(watcher.executor, callback);
                            telephonyManager.unregisterTelephonyCallback(callback);
                        } catch (RuntimeException e) {
                            // If the callback cannot be registered, the plain LTE value is used.
                            watcher.updateNetworkType(5);
                        }
                    } else {
                        watcher.updateNetworkType(networkType);
                    }
                    return;
                }
            case 8:
                PlayerView.a((PlayerView) this.target, (Bitmap) this.payload);
                return;
            case 9:
                ((ReceiverController) this.target).handleUpdate((UpdateEvent) this.payload);
                return;
            case 10:
                {
                    PendingTask task = (PendingTask) this.target;
                    Set pendingIds = PurchaseActivity.pendingIds;
                    Object outcome;
                    try {
                        // Runs the task on this thread. Any throwable is captured as a failure
                        // instead of escaping.
                        outcome = task.execute();
                    } catch (Throwable e) {
                        outcome = new Failure(e);
                    }
                    boolean failed = outcome instanceof Failure;
                    PurchaseActivity activity = (PurchaseActivity) this.payload;
                    // Success and failure are each posted to the activity's handler, so the
                    // follow-up runs on that handler's thread.
                    if (!failed) {
                        PurchaseResult purchaseResult = (PurchaseResult) outcome;
                        activity.handler.post(new ActivityTask(activity, 2));
                    }
                    Throwable error = Results.exceptionOrNull(outcome);
                    if (error != null) {
                        activity.handler.post(new PurchaseErrorTask(activity, error, 2));
                    }
                    return;
                }
            case 11:
                {
                    Set pendingIds = PurchaseActivity.pendingIds;
                    if (!((PurchaseActivity) this.target).isFinishing()) {
                        View view = (View) this.payload;
                        // Focus is requested only when the view is VISIBLE (0) and enabled and the
                        // activity is not finishing.
                        if (view.getVisibility() == 0 && view.isEnabled()) {
                            view.requestFocus();
                        }
                    }
                    return;
                }
            case 12:
                {
                    SecureDataSource dataSource = ((RaopConnection) this.target).dataSource;
                    RaopControlPacket controlPacket = (RaopControlPacket) this.payload;
                    dataSource.controlPacket = controlPacket;
                    return;
                }
            case 13:
                {
                    ServerSocket serverSocket = (ServerSocket) this.payload;
                    while (true) {
                        RaopServer server = (RaopServer) this.target;
                        AtomicBoolean running = server.running;
                        if (!running.get()) {
                            return;
                        }
                        Socket accept;
                        try {
                            // Other accept errors are logged while running, and the loop carries
                            // on accepting.
                            accept = serverSocket.accept();
                        } catch (SocketException e) {
                            // A SocketException ends the accept loop. This is what closing the
                            // server socket produces.
                            return;
                        } catch (Throwable e) {
                            if (running.get()) {
                                AppLogger.error("RaopAudio", "RAOP accept failed", e);
                            }
                            continue;
                        }
                        // Connections refused by the accept check are closed at once. A failure
                        // while closing them is ignored.
                        if (!(Boolean) server.acceptCheck.invoke()) {
                            try {
                                accept.close();
                                continue;
                            } catch (Throwable e) {
                                continue;
                            }
                        }
                        MediaUtil.checkNotNull(accept);
                        ClientCounter clients = server.clients;
                        // The socket is registered before being handed off. If there is no
                        // executor or it refuses the session, the socket is closed through the
                        // same counter.
                        clients.register(accept);
                        SessionExecutor executor = server.executor;
                        if (executor != null && executor.tryExecute(new ClientSession(server, accept, 0))) {
                            continue;
                        }
                        clients.closeClient(accept);
                    }
                }
            case 14:
                {
                    ProtocolCoordinator coordinator = (ProtocolCoordinator) this.target;
                    // While a session is active, both discovery registrations are closed. With no
                    // session, they are brought back.
                    if ((ReceiverSession) this.payload != null) {
                        NsdRegistrar primary = coordinator.primaryRegistrar;
                        if (primary != null) {
                            primary.close();
                        }
                        NsdRegistrar secondary = coordinator.secondaryRegistrar;
                        if (secondary != null) {
                            secondary.close();
                        }
                        AppLogger.info("ProtocolCoordinator", "Apple discovery paused after rejected session");
                        AppLogger.info("ProtocolCoordinator", "Apple discovery paused while receiver session is active");
                    } else {
                        NsdRegistrar primary = coordinator.primaryRegistrar;
                        if (primary != null) {
                            // The refreshed config is compared and swapped under the registrar's
                            // lock, and republished only if it changed.
                            synchronized (primary) {
                                AirPlayConfig refreshed = ((AirPlayConfig) primary.config).refreshed();
                                if (!refreshed.equals((AirPlayConfig) primary.config)) {
                                    primary.config = refreshed;
                                    primary.republish();
                                }
                            }
                        }
                        NsdRegistrar secondary = coordinator.secondaryRegistrar;
                        if (secondary != null) {
                            secondary.resume();
                        }
                        // Discovery resumes only after both registrars have been restored.
                        coordinator.resumeDiscovery();
                        AppLogger.info("ProtocolCoordinator", "Apple discovery restored after receiver session ended");
                    }
                    return;
                }
            case 15:
                {
                    ProtocolCoordinator coordinator = (ProtocolCoordinator) this.target;
                    AirPlayServer airPlayServer = coordinator.airPlayServer;
                    String sourceAddress = (String) this.payload;
                    int airPlayDisconnected;
                    if (airPlayServer != null) {
                        // Closes the control clients matching the rejected source on both servers.
                        // A missing server counts as 0 closed.
                        PredicateFilter filter = new PredicateFilter(sourceAddress, 0);
                        airPlayDisconnected = airPlayServer.clients.closeMatching(filter);
                    } else {
                        airPlayDisconnected = 0;
                    }
                    RaopServer raopServer = coordinator.raopServer;
                    int raopDisconnected;
                    if (raopServer != null) {
                        PredicateFilter filter = new PredicateFilter(sourceAddress, 4);
                        raopDisconnected = raopServer.clients.closeMatching(filter);
                    } else {
                        raopDisconnected = 0;
                    }
                    LogBackend backend = AppLogger.backend;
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
                    // STARTED, NETWORK_UNAVAILABLE and SERVER_ERROR re-apply runtime access. Any
                    // other state is mapped to a service status.
                    if (state != started && !CollectionUtils.setOf(new AccessState[]{AccessState.NETWORK_UNAVAILABLE, AccessState.SERVER_ERROR}).contains(state)) {
                        ServiceStatus status = CommonUtil.toStatus(state);
                        boolean notify;
                        // Only ordinals 1 to 3 ask applyStatus to notify.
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
                                // Any ordinal outside 0 to 9 throws.
                                throw new UnhandledStateException();
                        }
                        service.applyStatus(status, notify);
                    } else {
                        Object outcome;
                        try {
                            // A failure here is logged and not rethrown.
                            service.applyRuntimeAccess();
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
                    // The state is resolved on the calling thread. The result and callback are
                    // then handed to the main handler.
                    AccessState state = ReceiverAccessChecker.resolve(context);
                    Handler mainHandler = ReceiverService.mainHandler;
                    AccessCallback callback = (AccessCallback) this.payload;
                    mainHandler.post(new ActionRunnable(state, context, callback, 16));
                    return;
                }
            case 18:
                {
                    SurfaceBridge bridge = (SurfaceBridge) this.target;
                    SurfaceTexture oldTexture = bridge.surfaceTexture;
                    Surface oldSurface = bridge.surface;
                    SurfaceTexture texture = (SurfaceTexture) this.payload;
                    // The new surface is attached to every client before the old texture and
                    // surface are released. This way no player is left holding a released surface.
                    Surface surface = new Surface(texture);
                    bridge.surfaceTexture = texture;
                    bridge.surface = surface;
                    // Iterating a CopyOnWriteArrayList works on a snapshot, so clients added or
                    // removed meanwhile do not break the loop.
                    for (SurfaceClient client : (CopyOnWriteArrayList<SurfaceClient>) bridge.clients) {
                        client.player.setVideoSurface(surface);
                    }
                    if (oldTexture != null) {
                        oldTexture.release();
                    }
                    if (oldSurface != null) {
                        oldSurface.release();
                    }
                    return;
                }
            case 19:
                {
                    DatagramSocket socket = (MulticastSocket) this.payload;
                    // Datagrams longer than 8192 bytes are truncated by the socket.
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
                            // Messages that do not parse are ignored.
                            SsdpMessage message = CheckUtil.parseSsdpMessage(packet.getLength(), data);
                            if (message == null) {
                                continue;
                            }
                            // Each response is sent by unicast back to the sender's address and
                            // port.
                            for (byte[] response : (ArrayList<byte[]>) discovery.responder.buildResponses(message.searchTarget)) {
                                int length = response.length;
                                InetAddress address = packet.getAddress();
                                int port = packet.getPort();
                                socket.send(new DatagramPacket(response, length, address, port));
                            }
                        } catch (SocketTimeoutException e) {} catch (SocketException e) {
                            // Socket errors are logged only while discovery is still running.
                            if (running.get()) {
                                AppLogger.warn("SsdpDiscovery", "Discovery socket closed unexpectedly");
                            }
                        } catch (Exception e) {
                            // Other errors are logged by class name, and the loop keeps listening.
                            LogBackend backend = AppLogger.backend;
                            AppLogger.warn("SsdpDiscovery", "Discovery receive failed: ".concat(e.getClass().getSimpleName()));
                        }
                    }
                }
            case 20:
                {
                    int requestCode = UpdateActivity.requestCode;
                    Activity activity = (UpdateActivity) this.target;
                    // The pending task runs only while the activity is neither finishing nor
                    // destroyed.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ((PendingTask) this.payload).execute();
                    }
                    return;
                }
            case 21:
                {
                    StateFuture future = (SettableResult) this.target;
                    Future task = (ListenableTask) this.payload;
                    // A cancelled future cancels the task without interrupting it.
                    if (future.state instanceof Cancellation) {
                        task.cancel(false);
                    }
                    return;
                }
            case 22:
                VideoFileRenderer.a((VideoFileRenderer) this.target, (VideoFrame) this.payload);
                return;
            case 23:
                {
                    CountDownLatch latch = (CountDownLatch) this.payload;
                    VideoFileRenderer.c((VideoFileRenderer) this.target, latch);
                    return;
                }
            case 24:
                {
                    PlayerCallbacks callbacks = (PlayerCallbacks) this.target;
                    String buildInfo = Platform.buildInfo;
                    CorePlayer corePlayer = callbacks.host.player;
                    // The size is stored on the player before the event is sent, so listeners that
                    // read the player see the new size.
                    VideoDimensions videoSize = corePlayer.videoSize = (VideoDimensions) this.payload;
                    VideoSizeEvent event = new VideoSizeEvent(videoSize);
                    corePlayer.listeners.sendEvent(25, event);
                    return;
                }
            case 25:
                {
                    PlayerCallbacks callbacks = (PlayerCallbacks) this.target;
                    String buildInfo = Platform.buildInfo;
                    AnalyticsDispatcher analytics = callbacks.host.player.analytics;
                    EventStamp eventTime = analytics.currentEventTime();
                    Exception error = (Exception) this.payload;
                    analytics.sendEvent(eventTime, 1030, new SwitchHelper(eventTime, error, 9));
                    return;
                }
            case 26:
                {
                    PlayerCallbacks callbacks = (PlayerCallbacks) this.target;
                    String buildInfo = Platform.buildInfo;
                    AnalyticsDispatcher analytics = callbacks.host.player.analytics;
                    EventStamp eventTime = analytics.currentEventTime();
                    String value = (String) this.payload;
                    analytics.sendEvent(eventTime, 1019, new SwitchHelper(eventTime, value, 16));
                    return;
                }
            case 27:
                VideoSource.c((VideoSource) this.target, (VideoFrame) this.payload);
                return;
            case 28:
                receiveCursorLoop();
                return;
            default:
                {
                    DatagramSocket socket = (DatagramSocket) this.payload;
                    WindowsStreamReceiver receiver = (WindowsStreamReceiver) this.target;
                    // Datagrams longer than 1528 bytes are truncated by the socket before
                    // decoding.
                    byte[] receiveBuffer = new byte[1528];
                    // In-progress and completed frame state is local to this loop and touched only
                    // by its thread.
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
                            // Warns only once, and only if nothing has arrived at all more than
                            // 2000 ms after the loop started. This needs a receive timeout on the
                            // socket. Without one, receive blocks and neither this warning nor the
                            // running check is reached.
                            if (silenceLogged == 0 && packetCount == 0L && SystemClock.elapsedRealtime() - startedAt > 2000L) {
                                LogBackend backend = AppLogger.backend;
                                AppLogger.warn("WindowsH264", "No Windows H.264 packets received on " + socket.getLocalPort());
                                silenceLogged = 1;
                            }
                            continue;
                        } catch (Throwable e) {
                            // Any other receive failure ends the loop. It is logged only while
                            // still running, so closing the socket to stop the loop stays quiet.
                            if (running.get()) {
                                AppLogger.error("WindowsH264", "Windows H.264 receive failed", e);
                            }
                            return;
                        }
                        // Counted before decoding, so packets that fail to decode still suppress
                        // the silence warning.
                        packetCount += 1L;
                        byte[] data = packet.getData();
                        int length = packet.getLength();
                        byte[] decoded = receiver.packetDecoder.decode(length, data);
                        if (decoded != null) {
                            int decodedLength = decoded.length;
                            // The magic variant picks the packet format. A packet must be strictly
                            // longer than its header (20 bytes for plain, 24 for extended), so it
                            // always carries at least one payload byte.
                            int plainFormat = decodedLength > 20 && PacketUtil.hasMagic(decoded, '1') ? 1 : 0;
                            int duplicateFormat;
                            if (decodedLength > 24 && PacketUtil.hasMagic(decoded, '2')) {
                                duplicateFormat = 1;
                            } else {
                                duplicateFormat = 0;
                            }
                            int parityFormat;
                            if (decodedLength > 24 && PacketUtil.hasMagic(decoded, '3')) {
                                parityFormat = 1;
                            } else {
                                parityFormat = 0;
                            }
                            H264Frame frame = null;
                            parse: {
                                if (plainFormat != 0 || duplicateFormat != 0 || parityFormat != 0) {
                                    int extended;
                                    if (duplicateFormat == 0 && parityFormat == 0) {
                                        extended = 0;
                                    } else {
                                        extended = 1;
                                    }
                                    int mode;
                                    // If more than one variant matches, parity wins over duplicate
                                    // and duplicate wins over plain.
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
                                    int frameId = PacketUtil.readInt(4, decoded);
                                    // Packets for a recently completed frame are ignored. This
                                    // stops a late data or redundant packet from opening a fresh
                                    // assembly under the same id.
                                    if (!completedFrames.contains(frameId)) {
                                        // Index and total are 16-bit big-endian values at bytes
                                        // 8-9 and 10-11. The 0xff mask stops bytes of 0x80 and
                                        // above from sign-extending. For example, 0x01 0x02 gives
                                        // 258.
                                        int packetIndex = (decoded[8] & 0xff) << 8 | decoded[9] & 0xff;
                                        int totalHigh = (decoded[10] & 0xff) << 8;
                                        int packetTotal = decoded[11] & 0xff | totalHigh;
                                        // Bytes 12 to 19 hold a big-endian 64-bit timestamp. For
                                        // example, a final two bytes of 0x01 0x00 with all others
                                        // zero gives 256.
                                        long timestamp = 0L;
                                        for (int offset = 0; offset < 8; offset++) {
                                            timestamp = timestamp << 8 | decoded[12 + offset] & 0xffL;
                                        }
                                        int frameSize;
                                        if (extended != 0) {
                                            // Only extended headers carry the frame size, at bytes
                                            // 20 to 23. Plain frames use 0 here and are not
                                            // length-checked.
                                            frameSize = PacketUtil.readInt(20, decoded);
                                        } else {
                                            frameSize = 0;
                                        }
                                        // Redundant packets are numbered after the regular ones
                                        int redundancyIndex;
                                        // Duplicate mode has one extra packet at index
                                        // packetTotal. Parity mode has up to two extra packets at
                                        // packetTotal and packetTotal + 1, one per index group.
                                        // For example, with 5 data packets the parity packets are
                                        // 5 and 6. With a single data packet, index 1 is the only
                                        // parity packet.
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
                                        // The total is limited to 1 to 8192 packets and frameSize
                                        // to 1 to 8388608 bytes. Together with the 1300-byte rule
                                        // this caps an extended frame at 6453 packets. Data
                                        // indexes must fall inside the total. Redundant indexes
                                        // were range-checked just above.
                                        if (1 <= packetTotal && packetTotal < 8193
                                                && (redundant != 0 || packetIndex >= 0 && packetIndex < packetTotal)
                                                && (extended == 0 || 1 <= frameSize && frameSize < 8388609)) {
                                            if (extended != 0) {
                                                // Each packet carries at most 1300 payload bytes
                                                int payloadLength = decodedLength - headerSize;
                                                // An extended frame must be split into exactly
                                                // ceil(frameSize / 1300) packets. For example, 1300
                                                // bytes gives (1300 + 1299) / 1300 = 1 packet, 1301
                                                // gives 2, and 2700 gives 3. A packet that disagrees
                                                // is dropped.
                                                if (packetTotal != (frameSize + 1299) / 1300) {
                                                    frame = null;
                                                    break parse;
                                                }
                                                int expectedLength;
                                                if (redundancyIndex >= 0 && parityFormat != 0) {
                                                    expectedLength = 0;
                                                    // Parity packet g covers data indexes g, g + 2, g +
                                                    // 4 and so on, so its length must equal the longest
                                                    // of those. For 2700 bytes in 3 packets, group 0
                                                    // covers indexes 0 and 2, giving max(1300, 100) =
                                                    // 1300. For 1400 bytes in 2 packets, group 1 covers
                                                    // only index 1, giving 100.
                                                    for (int index = redundancyIndex; index < packetTotal; index += 2) {
                                                        int lastIndex = packetTotal - 1;
                                                        expectedLength = Math.max(expectedLength, index == lastIndex ? frameSize - lastIndex * 1300 : 1300);
                                                    }
                                                } else if (redundancyIndex >= 0) {
                                                    // The one duplicate copy must be as long as a full
                                                    // packet. For a single-packet frame that means the
                                                    // whole frame.
                                                    expectedLength = Math.min(1300, frameSize);
                                                } else {
                                                    int lastIndex = packetTotal - 1;
                                                    // A data packet is 1300 bytes unless it is the last
                                                    // one, which holds the remainder. With frameSize
                                                    // 2700 and 3 packets, the last index is 2 and it
                                                    // must carry 2700 - 2 * 1300 = 100 bytes.
                                                    expectedLength = packetIndex == lastIndex ? frameSize - lastIndex * 1300 : 1300;
                                                }
                                                if (payloadLength != expectedLength) {
                                                    frame = null;
                                                    break parse;
                                                }
                                            }
                                            // A plain frame has no size, so its key is null. Every
                                            // packet of a frame must then agree on total, size and
                                            // mode with the assembly its first packet created.
                                            Integer sizeKey = frameSize;
                                            if (extended == 0) {
                                                sizeKey = null;
                                            }
                                            Integer idKey = frameId;
                                            Object existing = assemblies.get(idKey);
                                            if (existing == null) {
                                                existing = new FrameAssembly(packetTotal, sizeKey, mode);
                                                assemblies.put(idKey, existing);
                                            }
                                            FrameAssembly assembly = (FrameAssembly) existing;
                                            int expectedPackets = assembly.packetCount;
                                            // A packet that disagrees with the existing assembly
                                            // is dropped. The assembly stays as it is, rather than
                                            // being reset or merged.
                                            if (expectedPackets == packetTotal && MediaUtil.areEqual(assembly.frameSize, sizeKey)) {
                                                int assemblyMode = assembly.mode;
                                                if (assemblyMode == mode) {
                                                    byte[][] fragments = assembly.fragments;
                                                    byte[] frameBuffer = assembly.frameBuffer;
                                                    boolean[] received = assembly.received;
                                                    byte[][] parityPackets = assembly.parityPackets;
                                                    if (redundant != 0) {
                                                        // This copies the payload, from headerSize to the
                                                        // end of the decoded packet.
                                                        byte[] copy = ArrayUtil.copyRange(decoded, headerSize, decodedLength - headerSize + headerSize);
                                                        if (assemblyMode == 2) {
                                                            // Only the first duplicate or parity packet per slot
                                                            // is kept. Repeats are ignored.
                                                            if (assembly.duplicate == null) {
                                                                assembly.duplicate = copy;
                                                            }
                                                        } else if (redundancyIndex >= 0 && redundancyIndex < parityPackets.length
                                                                && parityPackets[redundancyIndex] == null) {
                                                            parityPackets[redundancyIndex] = copy;
                                                        }
                                                    } else {
                                                        int payloadLength = decodedLength - headerSize;
                                                        // A repeated data packet is skipped, so
                                                        // receivedCount counts distinct indexes. It reaching
                                                        // the total means every index has been filled.
                                                        if (!received[packetIndex]) {
                                                            if (frameBuffer != null) {
                                                                // Writing at packetIndex * 1300 relies on every
                                                                // packet except the last holding exactly 1300 bytes.
                                                                // When there is no frame buffer, fragments are kept
                                                                // per index and joined at completion.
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
                                                        // Eviction follows insertion order, not last
                                                        // activity. The oldest frame goes even if it just
                                                        // received this packet. The local assembly reference
                                                        // still lets this packet complete it below.
                                                        Set keys = assemblies.keySet();
                                                        assemblies.remove(CollectionExt.first(keys));
                                                    }
                                                    int receivedCount = assembly.receivedCount;
                                                    if (receivedCount < expectedPackets) {
                                                        if (assemblyMode == 2) {
                                                            // The single duplicate can stand in for just one
                                                            // missing data packet. Recovery is attempted only
                                                            // when exactly one is missing and the duplicate has
                                                            // already arrived.
                                                            if (receivedCount == expectedPackets - 1) {
                                                                int receivedLength = received.length;
                                                                int missingIndex = 0;
                                                                // Finds the first index not yet received, or -1 when
                                                                // every index is present.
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
                                                                        assembly.recover(missingIndex, duplicate, new RecoveryStep(20));
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        } else if (assemblyMode == 3) {
                                                            // Recovery is only possible when each parity group misses at most one packet
                                                            int parity = 0;
                                                            // First pass: stop if either group (index % 2) is
                                                            // missing more than one packet. For example, with 5
                                                            // packets and indexes 2 and 4 missing, group 0 is
                                                            // short two and nothing is recovered.
                                                            while (true) {
                                                                if (parity >= 2) {
                                                                    // Second pass: for each group, the first missing
                                                                    // index is rebuilt from that group's parity packet,
                                                                    // if one was received. For example, with 4 packets
                                                                    // and only index 1 missing, group 1 is rebuilt from
                                                                    // its parity packet.
                                                                    for (int group = 0; group < 2; group++) {
                                                                        Object emptyRange = NumberRange.EMPTY;
                                                                        int lastIndex = received.length - 1;
                                                                        Iterator iterator = new NumberRange(0, lastIndex, 1).iterator();
                                                                        Object candidate;
                                                                        int index;
                                                                        do {
                                                                            if (!((ProgressionIterator) iterator).hasNext) {
                                                                                candidate = null;
                                                                                break;
                                                                            }
                                                                            candidate = ((IntIteratorBase) iterator).next();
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
                                                                NumberProgression range = new NumberRange(0, lastIndex, 1);
                                                                int missingCount;
                                                                if (range instanceof Collection
                                                                        && ((Collection) range).isEmpty()) {
                                                                    missingCount = 0;
                                                                } else {
                                                                    Iterator iterator = range.iterator();
                                                                    missingCount = 0;
                                                                    while (((ProgressionIterator) iterator).hasNext) {
                                                                        int index = ((IntIteratorBase) iterator).nextInt();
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
                                                    // Reads the count again instead of reusing
                                                    // receivedCount, because recovery above may have
                                                    // changed it.
                                                    if (assembly.receivedCount != expectedPackets) {
                                                        assembled = null;
                                                    } else {
                                                        // Without a preallocated buffer, fragments are
                                                        // joined in index order. The frame length is the sum
                                                        // of the fragment lengths, and null fragments add
                                                        // nothing.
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
                                                        boolean recovered = assembly.recoveredCount > 0;
                                                        assembled = new AssembledFrame(frameBuffer, recovered);
                                                    }
                                                    if (assembled != null) {
                                                        // On completion the id moves from the in-progress
                                                        // map to the completed set, so later packets for it
                                                        // stop at the completed check.
                                                        assemblies.remove(Integer.valueOf(frameId));
                                                        completedFrames.add(frameId);
                                                        // Remember the last 64 completed frames to drop late packets
                                                        while (completedFrames.size() > 64) {
                                                            completedFrames.remove(CollectionExt.first(completedFrames));
                                                        }
                                                        byte[] frameData = assembled.data;
                                                        boolean recovered = assembled.recovered;
                                                        // The frame is flagged as recovered when at least
                                                        // one of its packets was rebuilt rather than
                                                        // received.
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
                                frameCount += 1L;
                                if (frame.recovered) {
                                    recoveredCount += 1L;
                                }
                                // Logs the first three frames, then every 300th, to keep the log
                                // small while the stream runs.
                                if (frameCount <= 3L || frameCount % 300L == 0L) {
                                    LogBackend backend = AppLogger.backend;
                                    int frameBytes = frame.data.length;
                                    AppLogger.info("WindowsH264",
                                            "Windows H.264 frame=" + frame.frameId + " bytes=" + frameBytes + " frames=" + frameCount
                                            + " recovered=" + recoveredCount);
                                }
                                ((FrameListener) receiver.callback).onFrame(frame);
                            }
                        }
                    }
                }
        }
    }
}
