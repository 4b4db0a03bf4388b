/*
 * Decides whether an incoming AirPlay screen-mirror request is admitted, returning Admission.BUSY,
 * ACCEPTED or DENIED. It is a two-argument function: it takes FairPlayKeys and a Function1, and
 * reads the rest from fields captured at construction. A call first checks admission against the
 * current session, then stages the request with the MirrorApprovalManager. It then acts on the
 * manager's answer: it may tear down the previous mirror epoch, hand the request to an already
 * approved connection, or ask the user. The lock field guards the DialogFlag write and the
 * announce-parameter read, which happen together.
 */
package app.core;

import android.content.Context;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AirPlayApprovalFlow extends BaseTask implements SuspendFunction {
    public final ProtocolCoordinator coordinator;
    public final MirrorApprovalManager gate;
    public final String senderId;
    public final String sessionId;
    public final Function0 onTimeout;
    public final MirrorStream playback;
    public final RaopPlayback streamServer;
    /**
     * Monitor held while mirrorSession is set and senderIdentity.pattern is read, so both happen
     * as one step.
     */
    public final Object lock;
    public final DialogFlag mirrorSession;
    public final RegexPattern senderIdentity;
    public final SenderIdentity audioPlayback;

    /**
     * Parameters are stored under differently named fields: sessionId goes into senderId,
     * deviceName into sessionId, approvalManager into gate. invoke copies them back into locals
     * named after the parameters.
     */
    public AirPlayApprovalFlow(ProtocolCoordinator coordinator, MirrorApprovalManager approvalManager, String sessionId, String deviceName, Function0 timeoutCallback, MirrorStream mirrorStream, RaopPlayback streamServer, Object lock, DialogFlag dialogFlag, RegexPattern emojiPattern, SenderIdentity playbackManager) {
        super(2, ProtocolCoordinator.class, "requestMirrorApproval", "startAirPlayMedia$lambda$56$airPlayHandler$requestMirrorApproval(Lcom/ralsatro/receiver/service/ReceiverProtocolCoordinator;Lcom/ralsatro/receiver/function/airplay/AirPlayMirrorAdmissionGate;Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lcom/ralsatro/receiver/function/airplay/MirrorStreamServer;Lcom/ralsatro/receiver/function/airplay/RaopAudioPlayback;Ljava/lang/Object;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$ObjectRef;Lcom/ralsatro/receiver/function/airplay/AirPlaySenderIdentity;Lcom/ralsatro/receiver/function/airplay/AirPlayMirrorSession;Lkotlin/jvm/functions/Function1;)Lcom/ralsatro/receiver/function/airplay/AirPlaySessionAdmission;", 0);
        this.coordinator = coordinator;
        this.gate = approvalManager;
        this.senderId = sessionId;
        this.sessionId = deviceName;
        this.onTimeout = timeoutCallback;
        this.playback = mirrorStream;
        this.streamServer = streamServer;
        this.lock = lock;
        this.mirrorSession = dialogFlag;
        this.senderIdentity = emojiPattern;
        this.audioPlayback = playbackManager;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both arguments arrive as Object and are cast before use: the first to FairPlayKeys, the
        // second to the Function1 stored in the staged transport.
        FairPlayKeys keys = (FairPlayKeys) obj;
        Function1 approved = (Function1) obj2;
        MediaUtil.checkParameterNotNull(keys, "p0");
        MediaUtil.checkParameterNotNull(approved, "p1");
        ProtocolCoordinator coordinator = this.coordinator;
        MirrorApprovalManager approvalManager = this.gate;
        String sessionId = this.senderId;
        String deviceName = this.sessionId;
        Function0 timeoutCallback = this.onTimeout;
        MirrorStream mirrorStream = this.playback;
        RaopPlayback streamServer = this.streamServer;
        Object lock = this.lock;
        DialogFlag dialogFlag = this.mirrorSession;
        RegexPattern senderIdentity = this.senderIdentity;
        SenderIdentity audioPlayback = this.audioPlayback;
        // Describes this request so PlaybackAdmission can compare it with whatever session the
        // registry currently holds.
        SessionInfo session = new SessionInfo(keys.id, CastProtocol.AIRPLAY, MediaType.SCREEN_MIRROR);
        SessionStore delegate = SessionRegistry.store;
        SessionInfo session2 = delegate.currentSession();
        // A running AirPlay mirror from an already approved source skips the admission check
        if ((session2 == null || session2.protocol != CastProtocol.AIRPLAY || session2.mediaType != MediaType.SCREEN_MIRROR || !approvalManager.isApprovedSource(sessionId))
                && !PlaybackAdmission.INSTANCE.checkAdmission(coordinator.receiverService, session, session2, false)) {
            // Reached when the fast path does not apply and checkAdmission refuses. Nothing has
            // been staged yet, so there is nothing to undo.
            return Admission.BUSY;
        }
        // The staged transport bundles the sender, device, keys, the approved callback and the
        // timeout callback. requestApproval's state decides every branch below.
        StagedTransport pending = new StagedTransport(sessionId, deviceName, keys, approved, timeoutCallback);
        ApprovalResult approval = approvalManager.requestApproval(pending);
        // The manager is busy with another sender. The refusal is reported with a fresh
        // currentSession() read, because the session may have changed since the check above.
        if (approval.state == MirrorApprovalState.BUSY) {
            AppLogger.info("ProtocolCoordinator", "AirPlay mirror approval is busy with another sender");
            PlaybackAdmission.INSTANCE.reject(coordinator.receiverService, session, delegate.currentSession(), false);
            return Admission.BUSY;
        }
        // On an epoch reset the previous mirror is torn down before anything else runs. In order:
        // the current FairPlay session is cleared, the generation counter is incremented, the
        // frame relay is reset, the mirror session is stopped, and the stream server is flushed.
        if (approval.epochReset) {
            FairPlaySession.setCurrent(null);
            mirrorStream.generation.incrementAndGet();
            mirrorStream.frameRelay.reset();
            ((MirrorPlayback) mirrorStream.controller).stopMirrorSession();
            AppLogger.info("MirrorStream", "Mirror stream epoch reset");
            streamServer.flush();
        }
        // When the manager hands back a pending transport, its callback runs here, before the
        // state is examined, for every state except BUSY.
        StagedTransport stagedTransport = approval.pending;
        if (stagedTransport != null) {
            stagedTransport.callback.invoke();
        }
        MirrorApprovalState state = approval.state;
        // Setting the flag and reading the announce parameters under one lock keeps them
        // consistent with each other. The stream server is configured only when parameters were
        // already present.
        if (state == MirrorApprovalState.ALREADY_APPROVED) {
            AnnounceParams announceParams;
            synchronized (lock) {
                dialogFlag.value = true;
                announceParams = (AnnounceParams) senderIdentity.pattern;
            }
            if (announceParams != null) {
                streamServer.configure(announceParams);
            }
            AppLogger.info("ProtocolCoordinator", "Approved AirPlay media handed to replacement control connection");
            return Admission.ACCEPTED;
        }
        // Any state other than ALREADY_APPROVED and REQUEST_APPROVAL is accepted with no user
        // prompt.
        if (state != MirrorApprovalState.REQUEST_APPROVAL) {
            return Admission.ACCEPTED;
        }
        ApprovalStore approvalStore = ApprovalStore.INSTANCE;
        Context context = coordinator.receiverService;
        CastProtocol protocol = CastProtocol.AIRPLAY;
        // Asks the user, showing the display name built for AIRPLAY and sessionId together with
        // deviceName. Two task objects and 20000L are passed along, and the boolean result decides
        // the outcome.
        boolean userApproved = approvalStore.requestUserApproval(context, audioPlayback.displayName(protocol, sessionId), deviceName, new ProtocolTask(deviceName, approvalManager, coordinator, mirrorStream), new SessionTask(deviceName, approvalManager, mirrorStream, 5), 20000L);
        // On refusal the staged request is withdrawn by deviceName. The session is finished only
        // if the manager still held one.
        if (!userApproved) {
            StagedTransport cancelled = approvalManager.cancelByRequest(deviceName);
            if (cancelled != null) {
                ProtocolCoordinator.finishSession(mirrorStream, cancelled, false);
            }
        }
        return userApproved ? Admission.ACCEPTED : Admission.DENIED;
    }
}
