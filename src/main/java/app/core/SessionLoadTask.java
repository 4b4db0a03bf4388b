/*
 * Starts loading a request on a PlaybackController. It takes a new command revision under the
 * controller's lock and opens a session handle tied to that revision. If PlaybackAdmission admits
 * the session, it sets the dialog flag, publishes a TRANSITIONING status and launches the player
 * with the LOAD action. The same revision is passed to the session's deferred action, the status
 * registry and the player launch, so all three refer to one command. If admission fails, nothing
 * after the handle is done.
 */
package app.core;

import android.content.Context;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SessionLoadTask implements Function0 {
    public final PlaybackController controller;
    public final DialogFlag dialogFlag;
    public final RequestInfo requestInfo;
    public final String key;
    public final boolean retry;

    public SessionLoadTask(PlaybackController playbackController, DialogFlag dialogFlag, RequestInfo requestInfo, String key, boolean retry) {
        this.controller = playbackController;
        this.dialogFlag = dialogFlag;
        this.requestInfo = requestInfo;
        this.key = key;
        this.retry = retry;
    }

    @Override
    public final Object invoke() {
        PlaybackController playbackController = this.controller;
        DialogFlag dialogFlag = this.dialogFlag;
        RequestInfo requestInfo = this.requestInfo;
        String key = this.key;
        boolean retry = this.retry;
        long revision;
        // Locking the controller keeps two concurrent loads from taking the same revision.
        synchronized (playbackController) {
            long current = playbackController.commandRevision;
            // For example, 3 becomes 4, while Long.MAX_VALUE becomes 1.
            revision = 1L;
            // Wraps back to 1 instead of overflowing
            if (current != Long.MAX_VALUE) {
                revision = 1L + current;
            }
            playbackController.commandRevision = revision;
        }
        // The handle is opened before admission is checked and stays opened whether or not
        // admission succeeds.
        SessionHandle handle = playbackController.sessions.open(playbackController.session, new DeferredAction(0, revision, playbackController));
        PlaybackAdmission admission = PlaybackAdmission.INSTANCE;
        Context appContext = playbackController.appContext;
        MediaUtil.checkNotNullNamed(appContext, "appContext");
        if (admission.tryAdmit(appContext, playbackController.session, handle, false)) {
            dialogFlag.value = true;
            PlaybackStatusRegistry registry = PlaybackStatusRegistry.INSTANCE;
            String sessionId = playbackController.session.sessionId;
            // Uses an empty string when key is null, zero positions, the current volume, and the
            // mute state of stream 3, which is AudioManager's music stream.
            PlaybackStatus status = new PlaybackStatus(PlayerState.TRANSITIONING, requestInfo.url, key == null ? "" : key, null, "", 0L, 0L, playbackController.getVolume(), playbackController.audioManager.isStreamMute(3));
            registry.update(sessionId, revision, status);
            playbackController.launchPlayer("com.ralsatro.receiver.playback.LOAD", revision, new MediaIntentExtras(requestInfo, playbackController, retry));
        }
        // Always returns Unit, so callers learn nothing of whether admission succeeded.
        return Unit.INSTANCE;
    }
}
