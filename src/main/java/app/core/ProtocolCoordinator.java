/*
 * Coordinates a ReceiverService's protocol servers, discovery registrations and playback parts:
 * the nullable component fields start unset, and close() closes each one that is set and nulls it.
 * Admission passes through allowsReceivingGate and a per-peer PeerSelector, checked by
 * allowsDevice, canStartSession, acceptRequest and tryAdmit. When canStartSession refuses a peer
 * because playback cannot launch directly, it stops mirroring and audio and uses
 * appleDiscoveryPauser to pause discovery and schedule a deferred step. The static helpers
 * createSession, finishSession and tearDownSession build and dismantle one AirPlay session's
 * objects, whose handlers share a lock object, a DialogFlag and a RegexPattern.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import com.ralsatro.receiver.service.ReceiverService;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProtocolCoordinator implements AutoCloseable {

    public final ReceiverService receiverService;
    /**
     * Gate built on PlaybackReadiness.allowsReceiving. allowsDevice, canStartSession and tryAdmit
     * each consult it, and close() closes it first.
     */
    public final PeerSelector allowsReceivingGate;
    public final Handler mainHandler;
    public final ScheduledPlayer appleDiscoveryPauser;

    /**
     * These start null. close() closes each one that is set and then nulls it, so a repeated close
     * skips them.
     */
    public TaskExecutor sslPortServer;
    public CastDiscovery socketListener;
    public NsdRegistrar airplayDiscovery;
    public NsdRegistrar raopDiscovery;
    public SsdpDiscovery ssdpDiscovery;
    public AutoCloseable eventBroadcaster;
    public MiracastSink requestDispatcher;
    public CastTlsServer castServer;
    public TimingServer portServer;
    public ControlServer sessionHandler;
    public MirrorApprovalManager approvalPolicy;
    public RaopServer raopServer;
    public TimingServer statusReporter;
    public MirrorStream mirrorStream;
    public RtspControlServer airplayServer;
    public DlnaHttpServer dlnaServer;
    public RaopPlayback raopPlayback;

    public ProtocolCoordinator(ReceiverService service) {
        this.receiverService = service;
        this.allowsReceivingGate = new PeerSelector(
            new ActionTask(0, PlaybackReadiness.INSTANCE, PlaybackReadiness.class, "allowsReceiving", "allowsReceiving()Z", 0, 19),
            1
        );
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Built from ActionTasks naming pauseAppleDiscovery and restoreAppleDiscovery and from a
        // TaskDispatcher. canStartSession reads its stopped flag and bumps currentToken while
        // holding its monitor.
        this.appleDiscoveryPauser = new ScheduledPlayer(
            new ActionTask(0, this, ProtocolCoordinator.class, "pauseAppleDiscovery", "pauseAppleDiscovery()V", 0, 20),
            new ActionTask(0, this, ProtocolCoordinator.class, "restoreAppleDiscovery", "restoreAppleDiscovery()V", 0, 21),
            new TaskDispatcher(2, this)
        );
    }

    /**
     * Returns DENIED when canStartSession refuses, which may already have run that method's
     * cooldown side effects. Returns BUSY when a session is active, unless it is an AirPlay
     * screen-mirror session from a source the manager approved. Otherwise the result is ACCEPTED
     * only for an address that w0 does not flag and that matches any pending staged transport's
     * address, and BUSY in every other case.
     */
    public static final Admission acceptRequest(MirrorApprovalManager mirrorApprovalManager, ProtocolCoordinator protocolCoordinator, PeerSelector peerSelector, String str) {
        Admission admission;
        if (!canStartSession(protocolCoordinator, peerSelector)) {
            admission = Admission.DENIED;
        } else {
            SessionInfo m = SessionRegistry.INSTANCE.currentSession();
            // An approved source that is already mirroring over AirPlay may be admitted again
            // instead of getting BUSY.
            boolean z2 = m != null && m.protocol == CastProtocol.AIRPLAY && m.mediaType == MediaType.SCREEN_MIRROR && mirrorApprovalManager.isApprovedSource(str);
            if (m != null && !z2) {
                admission = Admission.BUSY;
            } else {
                boolean z = false;
                // pendingApproval is read and compared while holding the manager's monitor.
                synchronized (mirrorApprovalManager) {
                    MediaUtil.checkParameterNotNull(str, "sourceAddress");
                    // Lowercasing with Locale.ROOT keeps the comparison independent of the device
                    // locale; for example, "FE80::1" becomes "fe80::1" in every locale.
                    String normalized = StringExt.O0(str).toString().toLowerCase(Locale.ROOT);
                    MediaUtil.checkNotNullNamed(normalized, "toLowerCase(...)");
                    // If w0 flags the normalized address, z stays false and the request gets BUSY.
                    if (!StringExt.w0(normalized)) {
                        // Accepted unless a pending transport is bound to a different address.
                        boolean sameSource = true;
                        // With no pending approval, no staged transport, or a transport without an
                        // address, sameSource stays true.
                        if (mirrorApprovalManager.pendingApproval != null) {
                            StagedTransport pending = (StagedTransport) mirrorApprovalManager.pendingApproval.item;
                            if (pending != null) {
                                String address = pending.address;
                                if (address != null) {
                                    sameSource = address.equals(normalized);
                                }
                            }
                        }
                        z = sameSource;
                    }
                }
                admission = z ? Admission.ACCEPTED : Admission.BUSY;
            }
        }
        return admission;
    }

    /**
     * Builds the request router for one AirPlay connection from str. A random UUID names the media
     * and image sessions, and the sender's identity key names the mirror session. One lock object,
     * DialogFlag and RegexPattern are shared by the approval flow, stream starter, relay and
     * handler tasks. The RAOP server must be running.
     */
    public static final RequestRouter createSession(PreferencesStore preferencesStore, ProtocolCoordinator protocolCoordinator, ActionHandler actionHandler, RaopServerRef regexPattern, DeviceConfig deviceConfig, PortSet portSet, int i, MirrorApprovalManager mirrorApprovalManager, MirrorStream mirrorStream, RaopPlayback raopPlayback, FairPlayCodec fairPlayCodec, String str, Function0 task2) {
        String string = UUID.randomUUID().toString();
        MediaUtil.checkNotNullNamed(string, "toString(...)");
        PairingSession pairingSession = new PairingSession(preferencesStore.getEd25519Key());
        SenderIdentity audioPlayback = new SenderIdentity(pairingSession);
        CastProtocol castProtocol = CastProtocol.AIRPLAY;
        String str2 = audioPlayback.castingSource(castProtocol, str).identityKey;
        // For example, when w0 flags the key and the UUID is u, the mirror id is "airplay-mirror-"
        // + u, the same u used in the media and image ids.
        if (StringExt.w0(str2)) {
            str2 = string;
        }
        String concat = "airplay-mirror-".concat(str2);
        Object obj = new Object();
        DialogFlag dialogFlag = new DialogFlag();
        RegexPattern regexPattern2 = new RegexPattern();
        PlaybackController playbackController = new PlaybackController(protocolCoordinator.receiverService, new SessionInfo("airplay-media-".concat(string), castProtocol, MediaType.VIDEO), audioPlayback.castingSource(castProtocol, str), actionHandler);
        ImageController imageController = new ImageController(protocolCoordinator.receiverService, playbackController, "airplay-image-".concat(string), new ConnectionFactory(audioPlayback, str), actionHandler);
        Object raopServerRef = regexPattern.raopServer;
        if (raopServerRef == null) {
            // A raopServer reference that was never assigned fails here, before any RAOP state is
            // read.
            MediaUtil.throwUninitializedProperty("raopServer");
            throw null;
        }
        RaopServer raopServer = (RaopServer) raopServerRef;
        RaopEndpoint raopEndpoint;
        // Reads B under the server's monitor. A null B becomes an IllegalStateException, which
        // propagates out of createSession.
        synchronized (raopServer) {
            raopEndpoint = raopServer.B;
            if (raopEndpoint == null) {
                throw new IllegalStateException("RAOP server is not running");
            }
        }
        // The keyframe request (ActionTask kind 22) names the display that /info advertises.
        mirrorStream.displayUuid = deviceConfig.uuid;
        // Combines three ports from portSet, the caller's i, and two values from the running RAOP
        // endpoint.
        StreamPorts streamPorts = new StreamPorts(portSet.a, portSet.b, portSet.c, i, raopEndpoint.b, raopEndpoint.c);
        String publicKey = preferencesStore.getPublicKeyString();
        AirPlayApprovalFlow approvalFlow = new AirPlayApprovalFlow(protocolCoordinator, mirrorApprovalManager, str, concat, task2, mirrorStream, raopPlayback, obj, dialogFlag, regexPattern2, audioPlayback);
        StreamStarter streamStarter = new StreamStarter(protocolCoordinator, obj, raopPlayback, mirrorApprovalManager, mirrorStream, str, task2, dialogFlag, regexPattern2);
        SessionRelay sessionRelay = new SessionRelay(obj, actionHandler, raopPlayback, regexPattern2, dialogFlag);
        ProtocolTask protocolTask = new ProtocolTask(obj, raopPlayback, regexPattern2, dialogFlag, 2);
        HandlerTask handlerTask = new HandlerTask(mirrorApprovalManager, obj, mirrorStream, raopPlayback, dialogFlag, regexPattern2, 0);
        HandlerTask handlerTask2 = new HandlerTask(mirrorApprovalManager, obj, mirrorStream, raopPlayback, dialogFlag, regexPattern2, 1);
        ReceiverTask protocolTask2 = new ReceiverTask(mirrorApprovalManager, mirrorStream, 2);
        AirPlaySetupHandler setupHandler = new AirPlaySetupHandler(fairPlayCodec, streamPorts, publicKey, actionHandler, approvalFlow, streamStarter, sessionRelay, protocolTask, handlerTask, handlerTask2, protocolTask2, 8);
        // The router receives a snapshot task bound to this session's PlaybackController.
        ActionTask snapshotTask = new ActionTask(0, playbackController, PlaybackController.class, "snapshot", "snapshot()Lcom/ralsatro/receiver/function/dlna/DlnaPlaybackSnapshot;", 0, 23);
        return new RequestRouter(deviceConfig, imageController, fairPlayCodec, setupHandler, pairingSession, snapshotTask, new ValueSupplier(12), audioPlayback);
    }

    /**
     * Completes the staged transport with FALSE, clears the FairPlay session under its descriptor
     * id, rejects its source from the mirror stream, and invokes its callback only when z is true.
     * Each step dereferences stagedTransport, so it must not be null.
     */
    public static final void finishSession(MirrorStream mirrorStream, StagedTransport stagedTransport, boolean z) {
        stagedTransport.completion.invoke(Boolean.FALSE);
        FairPlaySession.clear(stagedTransport.descriptor.id);
        mirrorStream.rejectSource(stagedTransport.source);
        if (z) {
            stagedTransport.callback.invoke();
        }
    }

    /**
     * Returns true only when the gate and the peer are open and PlaybackLauncher.canLaunchDirectly
     * allows the service. A closed gate or peer returns false at once. A refused launch shows the
     * overlay-permission notification, disconnects mirroring, flushes RAOP audio and may start the
     * discovery cooldown before returning false.
     */
    public static final boolean canStartSession(ProtocolCoordinator protocolCoordinator, PeerSelector peerSelector) {
        if (!protocolCoordinator.allowsDevice(peerSelector) || !protocolCoordinator.allowsReceivingGate.isOpen()) {
            return false;
        }
        Handler launcherHandler = PlaybackLauncher.mainHandler;
        if (PlaybackLauncher.canLaunchDirectly(protocolCoordinator.receiverService)) {
            return true;
        }
        PlaybackLauncher.showOverlayPermissionNotification(protocolCoordinator.receiverService, "AIRPLAY");
        MirrorStream mirrorStream = protocolCoordinator.mirrorStream;
        if (mirrorStream != null) {
            mirrorStream.disconnectAll();
        }
        RaopPlayback raopPlayback = protocolCoordinator.raopPlayback;
        if (raopPlayback != null) {
            raopPlayback.flush();
        }
        ScheduledPlayer pauser = protocolCoordinator.appleDiscoveryPauser;
        // Pause Apple discovery and schedule its restore unless a pause is already in effect.
        cooldown:
        {
            long generation;
            synchronized (pauser) {
                if (pauser.stopped) {
                    // A stopped pauser skips pausing and scheduling, but the rejection is still
                    // logged and false returned.
                    break cooldown;
                }
                // currentToken is incremented under the lock, for example from 4 to 5, and the
                // DeferredAction handed to the delay function with 8000 receives 5. Pause and
                // delay run after the lock is released.
                generation = pauser.currentToken += 1L;
            }
            pauser.pause.invoke();
            pauser.delay.invoke(8000L, new DeferredAction(1, generation, pauser));
        }
        AppLogger.info("ProtocolCoordinator", "Apple session rejected before protocol handshake");
        return false;
    }

    /**
     * Cancels any pending approval for session str; when z is true and nothing was pending, it
     * returns with no other effect. Otherwise it uses the transport's descriptor id, when present,
     * in place of str. It then clears the FairPlay session and the shared flag and pattern,
     * disconnects mirroring, flushes RAOP audio and removes the id from the session registry.
     */
    public static final void tearDownSession(MirrorApprovalManager mirrorApprovalManager, Object obj, MirrorStream mirrorStream, RaopPlayback raopPlayback, DialogFlag dialogFlag, RegexPattern regexPattern, String str, boolean z) {
        String str2 = str;
        StagedTransport transport = mirrorApprovalManager.cancelBySession(str);
        if (z && transport == null) {
            return;
        }
        if (transport != null && transport.descriptor != null && transport.descriptor.id != null) {
            str2 = transport.descriptor.id;
        }
        FairPlaySession.clear(str2);
        // Both fields change together under obj's monitor.
        synchronized (obj) {
            dialogFlag.value = false;
            regexPattern.pattern = null;
        }
        mirrorStream.disconnectAll();
        raopPlayback.flush();
        MirrorPlayback mirrorPlayback = MirrorPlayback.INSTANCE;
        SessionRegistry.INSTANCE.remove(str2);
    }

    /**
     * Starts a CastTlsServer on port i. If start throws or yields null, that server is closed, a
     * warning logged and a second server started on port 0, and that second start's failures are
     * not caught. The Header pairs the running server with the port that start reported.
     */
    public final Header createPortServer(SSLContext sSLContext, int i, PeerSelector peerSelector) {
        ActionHandler actionHandler = new ActionHandler(this, peerSelector, 1);
        CastTlsServer castTlsServer = new CastTlsServer(i, sSLContext, new ReceiverTask(this, actionHandler, 3), new AdmissionPolicy(this, peerSelector, 0));
        Object obj;
        try {
            obj = castTlsServer.start();
        } catch (Throwable th) {
            // Capturing the throwable lets a failed start take the same path as a null port.
            obj = new Failure(th);
        }
        Integer port = (Integer) (obj instanceof Failure ? null : obj);
        if (port != null) {
            return new Header(castTlsServer, port);
        }
        castTlsServer.close();
        AppLogger.warn("ProtocolCoordinator", "Cast port " + i + " is occupied; selecting an available port");
        CastTlsServer castTlsServer2 = new CastTlsServer(0, sSLContext, new ReceiverTask(this, actionHandler, 3), new AdmissionPolicy(this, peerSelector, 0));
        Integer port2 = castTlsServer2.start();
        return new Header(castTlsServer2, port2);
    }

    /**
     * The peer selector is asked only when the gate is open.
     */
    public final boolean allowsDevice(PeerSelector peerSelector) {
        if (this.allowsReceivingGate.isOpen()) {
            return peerSelector.isOpen();
        }
        return false;
    }

    /**
     * Re-requests each registrar on its own, so a failure in one is logged by exception class name
     * and does not stop the other. Each flag in the final log is true only when its registrar
     * exists and request() returned, so an unset registrar logs false.
     */
    public final void restoreDiscovery() {
        NsdRegistrar nsdRegistrar = this.airplayDiscovery;
        boolean z2 = false;
        if (nsdRegistrar != null) {
            Object failure = Unit.INSTANCE;
            try {
                nsdRegistrar.request();
            } catch (Throwable th) {
                failure = new Failure(th);
            }
            Throwable asThrowable = ResultKt.asThrowable(failure);
            if (asThrowable != null) {
                AppLogger.warn("ProtocolCoordinator", "Unable to restore AirPlay discovery: ".concat(asThrowable.getClass().getSimpleName()));
            }
            z2 = !(failure instanceof Failure);
        }
        boolean z3 = false;
        NsdRegistrar nsdRegistrar2 = this.raopDiscovery;
        if (nsdRegistrar2 != null) {
            Object failure2 = Unit.INSTANCE;
            try {
                nsdRegistrar2.request();
            } catch (Throwable th2) {
                failure2 = new Failure(th2);
            }
            Throwable asThrowable2 = ResultKt.asThrowable(failure2);
            if (asThrowable2 != null) {
                AppLogger.warn("ProtocolCoordinator", "Unable to restore RAOP discovery: ".concat(asThrowable2.getClass().getSimpleName()));
            }
            z3 = !(failure2 instanceof Failure);
        }
        AppLogger.info("ProtocolCoordinator", "Apple discovery cooldown ended airPlay=" + z2 + " raop=" + z3);
    }

    /**
     * Runs a SessionTask through the gate. The result is true only when runIfOpen reports success
     * and the task left dialogFlag.value true.
     */
    public final boolean tryAdmit(PeerSelector peerSelector, Function0 task2) {
        DialogFlag dialogFlag = new DialogFlag();
        return this.allowsReceivingGate.runIfOpen(new SessionTask(dialogFlag, peerSelector, task2, 4)) && dialogFlag.value;
    }

    /**
     * Closes the gate first, then cancels any pending casting approval, closes the pauser, and
     * shuts down each component field in declaration order, nulling each one.
     * SessionRegistry.endAll runs both before and after RAOP playback is closed, and
     * MirrorPlayback's static stats references are cleared.
     */
    @Override
    public final void close() {
        this.allowsReceivingGate.close();
        ApprovalStore approvalStore = ApprovalStore.INSTANCE;
        PendingApproval cancelled;
        // ApprovalStore.active is cleared and the pending entry removed in one locked step. The
        // cancel callback runs after the lock is released.
        synchronized (approvalStore) {
            ApprovalStore.active = false;
            PendingApproval pendingApproval = ApprovalStore.pending;
            cancelled = pendingApproval == null ? null : approvalStore.remove(pendingApproval.request.requestKey);
        }
        if (cancelled != null) {
            cancelled.onCancelled.invoke();
            AppLogger.info("CastingApproval", "Pending casting approval cancelled because admission was denied");
        }
        this.appleDiscoveryPauser.close();
        TaskExecutor taskExecutor = this.sslPortServer;
        if (taskExecutor != null) {
            taskExecutor.close();
        }
        this.sslPortServer = null;
        CastDiscovery castDiscovery = this.socketListener;
        if (castDiscovery != null) {
            castDiscovery.close();
        }
        this.socketListener = null;
        NsdRegistrar nsdRegistrar = this.airplayDiscovery;
        if (nsdRegistrar != null) {
            nsdRegistrar.close();
        }
        this.airplayDiscovery = null;
        NsdRegistrar nsdRegistrar2 = this.raopDiscovery;
        if (nsdRegistrar2 != null) {
            nsdRegistrar2.close();
        }
        this.raopDiscovery = null;
        SsdpDiscovery ssdpDiscovery = this.ssdpDiscovery;
        if (ssdpDiscovery != null) {
            ssdpDiscovery.close();
        }
        this.ssdpDiscovery = null;
        AutoCloseable controlServer = this.eventBroadcaster;
        if (controlServer != null) {
            // AutoCloseable.close declares a checked Exception; a failure is logged by class name
            // so the remaining components still close.
            try {
                controlServer.close();
            } catch (Exception e) {
                AppLogger.warn("ProtocolCoordinator", "Session event subscription close failed: " + e.getClass().getSimpleName());
            }
        }
        this.eventBroadcaster = null;
        MiracastSink miracastSink = this.requestDispatcher;
        if (miracastSink != null) {
            miracastSink.close();
        }
        this.requestDispatcher = null;
        CastTlsServer castTlsServer = this.castServer;
        if (castTlsServer != null) {
            castTlsServer.close();
        }
        this.castServer = null;
        TimingServer timingServer0 = this.portServer;
        if (timingServer0 != null) {
            timingServer0.close();
        }
        this.portServer = null;
        ControlServer windowsReceiver = this.sessionHandler;
        if (windowsReceiver != null) {
            windowsReceiver.close();
        }
        this.sessionHandler = null;
        MirrorApprovalManager mirrorApprovalManager = this.approvalPolicy;
        if (mirrorApprovalManager != null) {
            mirrorApprovalManager.close();
        }
        this.approvalPolicy = null;
        RaopServer raopServer = this.raopServer;
        if (raopServer != null) {
            raopServer.close();
        }
        this.raopServer = null;
        TimingServer timingServer = this.statusReporter;
        if (timingServer != null) {
            timingServer.close();
        }
        this.statusReporter = null;
        MirrorStream mirrorStream = this.mirrorStream;
        if (mirrorStream != null) {
            mirrorStream.close();
        }
        this.mirrorStream = null;
        RtspControlServer airPlayServer = this.airplayServer;
        if (airPlayServer != null) {
            airPlayServer.close();
        }
        this.airplayServer = null;
        DlnaHttpServer dlnaHttpServer = this.dlnaServer;
        if (dlnaHttpServer != null) {
            dlnaHttpServer.close();
        }
        this.dlnaServer = null;
        SessionRegistry.INSTANCE.endAll();
        RaopPlayback raopPlayback = this.raopPlayback;
        if (raopPlayback != null) {
            raopPlayback.close();
        }
        this.raopPlayback = null;
        MirrorPlayback mirrorPlayback = MirrorPlayback.INSTANCE;
        MirrorPlayback.statsSource = null;
        MirrorPlayback.statsSink = null;
        SessionRegistry.INSTANCE.endAll();
    }
}
