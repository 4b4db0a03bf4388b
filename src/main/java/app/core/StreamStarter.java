/*
 * Runs once approval resolves: it reads the current FairPlay keys and flags audio as active under
 * the shared lock. It then registers the session, records its id in MirrorPlayback and launches
 * the activity, removing the registration again if the launch is refused. The lock, flag and
 * announce holder are shared with the code that built this object.
 */
package app.core;

import android.content.Intent;

import com.ralsatro.receiver.ui.ScreenMirrorActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The completion of an approved mirror transport. Told TRUE, it starts the mirror session whose
 * keys are current: audio parameters that waited for approval are applied, the session is
 * registered and ScreenMirrorActivity opened. Returns whether the session started.
 */
public final class StreamStarter implements Function1 {
    public final ProtocolCoordinator coordinator;
    public final Object lock;
    public final RaopPlayback raopPlayback;
    public final MirrorApprovalManager approvalManager;
    public final MirrorStream mirrorStream;
    public final String source;
    public final Function0 closeConnection;
    public final DialogFlag audioActive;
    public final RegexPattern announce;

    public StreamStarter(ProtocolCoordinator coordinator, Object lock, RaopPlayback raopPlayback, MirrorApprovalManager approvalManager, MirrorStream mirrorStream, String source, Function0 closeConnection, DialogFlag audioActive, RegexPattern announce) {
        this.coordinator = coordinator;
        this.lock = lock;
        this.raopPlayback = raopPlayback;
        this.approvalManager = approvalManager;
        this.mirrorStream = mirrorStream;
        this.source = source;
        this.closeConnection = closeConnection;
        this.audioActive = audioActive;
        this.announce = announce;
    }

    @Override
    public final Object invoke(Object start) {
        FairPlayKeys keys = FairPlaySession.current.get();
        // Anything but Boolean.TRUE, null included, means not approved, and without keys there is
        // no session to start; either way nothing is registered.
        if (!Boolean.TRUE.equals(start) || keys == null) {
            return Boolean.FALSE;
        }
        AnnounceParams params;
        // The flag and the pending parameters are set and read as one step against other holders
        // of the lock; configure runs only after the lock is released.
        synchronized (this.lock) {
            this.audioActive.value = true;
            params = (AnnounceParams) this.announce.pattern;
        }
        if (params != null) {
            this.raopPlayback.configure(params);
        }
        // The key id serves as the session id for the registry, MirrorPlayback and the intent
        // extra.
        String sessionId = keys.id;
        SessionInfo session = new SessionInfo(sessionId, CastProtocol.AIRPLAY, MediaType.SCREEN_MIRROR);
        SessionRegistry.INSTANCE.register(session, new ActivityLaunchFunction(this.coordinator.receiverService, sessionId, 2));
        MirrorPlayback.sessionKey = sessionId;
        Intent intent = new Intent(this.coordinator.receiverService, ScreenMirrorActivity.class);
        // NEW_TASK lets an activity start from a context that is not an activity; SINGLE_TOP
        // reuses a ScreenMirrorActivity already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("mirror_session_id", sessionId);
        // A refused launch removes the registration just made, so no session stays registered
        // without its screen.
        if (!PlaybackLauncher.launchPlayback(this.coordinator.receiverService, intent, "AIRPLAY")) {
            SessionRegistry.INSTANCE.remove(sessionId);
            return Boolean.FALSE;
        }
        AppLogger.info("MirrorStream", "Mirror session started source=" + this.source);
        return Boolean.TRUE;
    }
}
