package app.core;

import android.os.Handler;
import android.os.Looper;

import com.ralsatro.receiver.service.ReceiverService;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

/**
 * Owns the protocol servers and discovery registrars. close() shuts each one down and nulls its
 * field, so a second close skips them.
 */
public final class ProtocolCoordinator implements AutoCloseable {

    public final ReceiverService receiverService;
    public final PeerSelector allowsReceivingGate;
    public final Handler mainHandler;
    public final ScheduledPlayer appleDiscoveryPauser;

    public TaskExecutor sslPortServer;
    public CastDiscovery socketListener;
    public NsdRegistrar airplayDiscovery;
    public NsdRegistrar raopDiscovery;
    public SsdpDiscovery dnsDiscovery;
    public ControlServer eventBroadcaster;
    public MiracastSink requestDispatcher;
    public CastTlsServer portServer;
    public RtspControlServer sessionHandler;
    public MirrorApprovalManager connectionManager;
    public RaopServer raopServer;
    public TimingServer statusReporter;
    public MirrorStream mediaSessionController;
    public DlnaHttpServer airplayServer;
    public RaopPlayback raopSessionRunner;

    public ProtocolCoordinator(ReceiverService service) {
        this.receiverService = service;
        // The gate delegates to PlaybackReadiness.allowsReceiving.
        this.allowsReceivingGate = new PeerSelector(
            new ActionTask(0, PlaybackReadiness.INSTANCE, PlaybackReadiness.class, "allowsReceiving", "allowsReceiving()Z", 0, 19),
            1
        );
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The pause and restore callbacks are methods of this instance, referred to by name.
        this.appleDiscoveryPauser = new ScheduledPlayer(
            new ActionTask(0, this, ProtocolCoordinator.class, "pauseAppleDiscovery", "pauseAppleDiscovery()V", 0, 20),
            new ActionTask(0, this, ProtocolCoordinator.class, "restoreAppleDiscovery", "restoreAppleDiscovery()V", 0, 21),
            new TaskDispatcher(2, this)
        );
    }

    public static final Admission acceptRequest(MirrorApprovalManager mirrorApprovalManager, ProtocolCoordinator protocolCoordinator, PeerSelector peerSelector, String str) {
        Admission admission;
        // canStartSession has side effects when it refuses: it shows a notification, disconnects
        // sessions and pauses discovery.
        if (!canStartSession(protocolCoordinator, peerSelector)) {
            admission = Admission.DENIED;
        } else {
            SessionInfo m = StartReceiverUseCase.a.m();
            // An existing session is displaced only when it is an AirPlay screen mirror and g(str)
            // accepts the address. Any other active session yields BUSY.
            boolean z2 = m != null && m.b == CastProtocol.AIRPLAY && m.c == MediaType.SCREEN_MIRROR && mirrorApprovalManager.g(str);
            if (m != null && !z2) {
                admission = Admission.BUSY;
            } else {
                boolean z = false;
                synchronized (mirrorApprovalManager) {
                    MediaUtil.checkParameterNotNull(str, "sourceAddress");
                    // Lower-casing uses Locale.ROOT, so the address comparison does not depend on
                    // the device locale.
                    String normalized = StringExt.O0(str).toString().toLowerCase(Locale.ROOT);
                    MediaUtil.checkNotNullNamed(normalized, "toLowerCase(...)");
                    // When StringExt.w0 holds for the normalized address, z stays false and the
                    // result is BUSY.
                    if (!StringExt.w0(normalized)) {
                        // Accepted unless a pending transport is bound to a different address.
                        boolean sameSource = true;
                        if (mirrorApprovalManager.h != null) {
                            StagedTransport pending = (StagedTransport) mirrorApprovalManager.h.i;
                            if (pending != null) {
                                String address = pending.f;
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

    public static final RequestRouter createSession(PreferencesStore preferencesStore, ProtocolCoordinator protocolCoordinator, ActionHandler actionHandler, RegexPattern regexPattern, DeviceConfig deviceConfig, PortSet portSet, int i, MirrorApprovalManager mirrorApprovalManager, MirrorStream mirrorStream, RaopPlayback raopPlayback, FairPlayCodec fairPlayCodec, String str, Task2 task2) {
        // This UUID names the media and image sessions. It also replaces the mirror id when w0
        // holds for str2.
        String string = UUID.randomUUID().toString();
        MediaUtil.checkNotNullNamed(string, "toString(...)");
        PairingSession pairingSession = new PairingSession(preferencesStore.getEd25519Key());
        AudioPlayback audioPlayback = new AudioPlayback(2, pairingSession);
        CastProtocol castProtocol = CastProtocol.AIRPLAY;
        String str2 = audioPlayback.I(castProtocol, str).f;
        if (StringExt.w0(str2)) {
            str2 = string;
        }
        String concat = "airplay-mirror-".concat(str2);
        // This lock object is shared by every handler below. tearDownSession synchronizes on it to
        // reset dialogFlag and regexPattern2.
        Object obj = new Object();
        DialogFlag dialogFlag = new DialogFlag();
        RegexPattern regexPattern2 = new RegexPattern();
        PlaybackController playbackController = new PlaybackController(protocolCoordinator.receiverService, new SessionInfo("airplay-media-".concat(string), castProtocol, MediaType.VIDEO), audioPlayback.I(castProtocol, str), actionHandler, 4);
        ImageController imageController = new ImageController(protocolCoordinator.receiverService, playbackController, "airplay-image-".concat(string), new ConnectionFactory(audioPlayback, str), actionHandler);
        Object raopServerRef = regexPattern.i;
        // Throws when the RAOP server field was never set. The block below throws if the server
        // holds no endpoint.
        if (raopServerRef == null) {
            MediaUtil.throwUninitializedProperty("raopServer");
            throw null;
        }
        RaopServer raopServer = (RaopServer) raopServerRef;
        RaopEndpoint raopEndpoint;
        synchronized (raopServer) {
            // The endpoint is read under the server's own lock.
            raopEndpoint = raopServer.B;
            if (raopEndpoint == null) {
                throw new IllegalStateException("RAOP server is not running");
            }
        }
        StreamPorts streamPorts = new StreamPorts(portSet.a, portSet.b, portSet.c, i, raopEndpoint.b, raopEndpoint.c);
        String publicKey = preferencesStore.getPublicKeyString();
        AirPlayApprovalFlow approvalFlow = new AirPlayApprovalFlow(protocolCoordinator, mirrorApprovalManager, str, concat, task2, mirrorStream, raopPlayback, obj, dialogFlag, regexPattern2, audioPlayback);
        StreamStarter streamStarter = new StreamStarter(protocolCoordinator, obj, raopPlayback, mirrorApprovalManager, mirrorStream, str, task2, dialogFlag, regexPattern2);
        SessionRelay sessionRelay = new SessionRelay(obj, actionHandler, raopPlayback, regexPattern2, dialogFlag);
        ProtocolTask protocolTask = new ProtocolTask(obj, raopPlayback, regexPattern2, dialogFlag, 2);
        HandlerTask handlerTask = new HandlerTask(mirrorApprovalManager, obj, mirrorStream, raopPlayback, dialogFlag, regexPattern2, 0);
        HandlerTask handlerTask2 = new HandlerTask(mirrorApprovalManager, obj, mirrorStream, raopPlayback, dialogFlag, regexPattern2, 1);
        ProtocolTask2 protocolTask2 = new ProtocolTask2(mirrorApprovalManager, mirrorStream, 2);
        AirPlaySetupHandler setupHandler = new AirPlaySetupHandler(fairPlayCodec, streamPorts, publicKey, actionHandler, approvalFlow, streamStarter, sessionRelay, protocolTask, handlerTask, handlerTask2, protocolTask2, 8);
        ActionTask snapshotTask = new ActionTask(0, playbackController, PlaybackController.class, "snapshot", "snapshot()Lcom/ralsatro/receiver/function/dlna/DlnaPlaybackSnapshot;", 0, 23);
        return new RequestRouter(deviceConfig, imageController, fairPlayCodec, setupHandler, pairingSession, snapshotTask, new ValueSupplier(12), audioPlayback);
    }

    /**
     * Order: d is set to FALSE, the FairPlay session is dropped, and the source is rejected. Only
     * then does e.b() run, and only when z is true.
     */
    public static final void finishSession(MirrorStream mirrorStream, StagedTransport stagedTransport, boolean z) {
        stagedTransport.d.a(Boolean.FALSE);
        AtomicReference atomicReference = FairPlaySession.a;
        FairPlaySession.a(stagedTransport.c.a);
        mirrorStream.rejectSource(stagedTransport.a);
        if (z) {
            stagedTransport.e.b();
        }
    }

    public static final boolean canStartSession(ProtocolCoordinator protocolCoordinator, PeerSelector peerSelector) {
        // allowsDevice already requires the gate, so the second check adds nothing when the first
        // passes.
        if (!protocolCoordinator.allowsDevice(peerSelector) || !protocolCoordinator.allowsReceivingGate.c()) {
            return false;
        }
        Handler launcherHandler = PlaybackLauncher.a;
        if (PlaybackLauncher.canLaunchDirectly(protocolCoordinator.receiverService)) {
            return true;
        }
        PlaybackLauncher.showOverlayPermissionNotification(protocolCoordinator.receiverService, "AIRPLAY");
        MirrorStream mirrorStream = protocolCoordinator.mediaSessionController;
        if (mirrorStream != null) {
            mirrorStream.disconnectAll();
        }
        RaopPlayback raopPlayback = protocolCoordinator.raopSessionRunner;
        if (raopPlayback != null) {
            raopPlayback.flush();
        }
        ScheduledPlayer pauser = protocolCoordinator.appleDiscoveryPauser;
        // Pause Apple discovery and schedule its restore unless a pause is already in effect.
        cooldown:
        {
            long generation;
            synchronized (pauser) {
                // A pause already in effect (l set) is left as is, and no new restore is
                // scheduled.
                if (pauser.l) {
                    break cooldown;
                }
                // The generation is taken under the lock and handed to the callback. The h.b() and
                // the 8000 ms scheduling run outside the lock.
                generation = pauser.k += 1L;
            }
            pauser.h.b();
            pauser.j.c(8000L, new CooldownCallback(1, generation, pauser));
        }
        AppLogger.info("ProtocolCoordinator", "Apple session rejected before protocol handshake");
        return false;
    }

    public static final void tearDownSession(MirrorApprovalManager mirrorApprovalManager, Object obj, MirrorStream mirrorStream, RaopPlayback raopPlayback, DialogFlag dialogFlag, RegexPattern regexPattern, String str, boolean z) {
        String str2 = str;
        StagedTransport transport = mirrorApprovalManager.cancelBySession(str);
        // With z true, a missing staged transport means nothing is torn down.
        if (z && transport == null) {
            return;
        }
        // The transport's c.a takes precedence over str as the session key.
        if (transport != null && transport.c != null && transport.c.a != null) {
            str2 = transport.c.a;
        }
        AtomicReference atomicReference = FairPlaySession.a;
        FairPlaySession.a(str2);
        // Uses the same lock object createSession shared with its handlers.
        synchronized (obj) {
            dialogFlag.h = false;
            regexPattern.i = null;
        }
        mirrorStream.disconnectAll();
        raopPlayback.flush();
        MirrorPlayback mirrorPlayback = MirrorPlayback.INSTANCE;
        StartReceiverUseCase.a.A(str2);
    }

    /**
     * Tries port i first. If g() throws or yields no port, that server is closed and port 0 is
     * tried. A failure on the second attempt propagates to the caller.
     */
    public final Header createPortServer(SSLContext sSLContext, int i, PeerSelector peerSelector) {
        ActionHandler actionHandler = new ActionHandler(this, peerSelector, 1);
        CastTlsServer castTlsServer = new CastTlsServer(i, sSLContext, new ProtocolTask2(this, actionHandler, 3), new AdmissionPolicy(this, peerSelector, 0));
        Object obj;
        try {
            obj = castTlsServer.g();
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        Integer port = (Integer) (obj instanceof Failure ? null : obj);
        if (port != null) {
            return new Header(castTlsServer, port);
        }
        castTlsServer.close();
        StreamParser streamParser = AppLogger.buffer;
        AppLogger.warn("ProtocolCoordinator", "Cast port " + i + " is occupied; selecting an available port");
        CastTlsServer castTlsServer2 = new CastTlsServer(0, sSLContext, new ProtocolTask2(this, actionHandler, 3), new AdmissionPolicy(this, peerSelector, 0));
        Integer port2 = castTlsServer2.g();
        return new Header(castTlsServer2, port2);
    }

    public final boolean allowsDevice(PeerSelector peerSelector) {
        if (this.allowsReceivingGate.c()) {
            return peerSelector.c();
        }
        return false;
    }

    /**
     * Each registrar is retried independently, and a failure in one does not skip the other. The
     * log reports true only for a registrar that exists and whose request did not throw.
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
                StreamParser streamParser = AppLogger.buffer;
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
                StreamParser streamParser2 = AppLogger.buffer;
                AppLogger.warn("ProtocolCoordinator", "Unable to restore RAOP discovery: ".concat(asThrowable2.getClass().getSimpleName()));
            }
            z3 = !(failure2 instanceof Failure);
        }
        StreamParser streamParser3 = AppLogger.buffer;
        AppLogger.info("ProtocolCoordinator", "Apple discovery cooldown ended airPlay=" + z2 + " raop=" + z3);
    }

    /**
     * True only when the gate accepts the task and the task has set dialogFlag.h.
     */
    public final boolean tryAdmit(PeerSelector peerSelector, Task2 task2) {
        DialogFlag dialogFlag = new DialogFlag();
        return this.allowsReceivingGate.d(new SessionTask(dialogFlag, peerSelector, task2, 4)) && dialogFlag.h;
    }

    @Override
    public final void close() {
        // The gate is closed first, before any server is shut down.
        this.allowsReceivingGate.b();
        ApprovalStore approvalStore = ApprovalStore.a;
        PendingApproval cancelled;
        synchronized (approvalStore) {
            ApprovalStore.d = false;
            PendingApproval pendingApproval = ApprovalStore.c;
            // The pending approval is cancelled under the store lock, but its e.b() runs after the
            // lock is released.
            cancelled = pendingApproval == null ? null : approvalStore.e(pendingApproval.b.a);
        }
        if (cancelled != null) {
            cancelled.e.b();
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
        SsdpDiscovery ssdpDiscovery = this.dnsDiscovery;
        if (ssdpDiscovery != null) {
            ssdpDiscovery.close();
        }
        this.dnsDiscovery = null;
        ControlServer controlServer = this.eventBroadcaster;
        if (controlServer != null) {
            controlServer.close();
        }
        this.eventBroadcaster = null;
        MiracastSink miracastSink = this.requestDispatcher;
        if (miracastSink != null) {
            miracastSink.close();
        }
        this.requestDispatcher = null;
        CastTlsServer castTlsServer = this.portServer;
        if (castTlsServer != null) {
            castTlsServer.close();
        }
        this.portServer = null;
        RtspControlServer rtspControlServer = this.sessionHandler;
        if (rtspControlServer != null) {
            rtspControlServer.close();
        }
        this.sessionHandler = null;
        MirrorApprovalManager mirrorApprovalManager = this.connectionManager;
        if (mirrorApprovalManager != null) {
            mirrorApprovalManager.close();
        }
        this.connectionManager = null;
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
        MirrorStream mirrorStream = this.mediaSessionController;
        if (mirrorStream != null) {
            mirrorStream.close();
        }
        this.mediaSessionController = null;
        DlnaHttpServer dlnaHttpServer = this.airplayServer;
        if (dlnaHttpServer != null) {
            dlnaHttpServer.close();
        }
        this.airplayServer = null;
        // Called here before the RAOP runner closes, and called again at the end.
        StartReceiverUseCase.a.B();
        RaopPlayback raopPlayback = this.raopSessionRunner;
        if (raopPlayback != null) {
            raopPlayback.close();
        }
        this.raopSessionRunner = null;
        MirrorPlayback mirrorPlayback = MirrorPlayback.INSTANCE;
        // Static mirror playback state is cleared so it does not outlive this coordinator.
        MirrorPlayback.u = null;
        MirrorPlayback.v = null;
        StartReceiverUseCase.a.B();
    }
}
