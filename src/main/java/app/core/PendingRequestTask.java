/*
 * Runs one of two deferred actions for a PendingLoad against a PlaybackController, chosen by kind:
 * 0 starts the load if it is still the controller's current request, any other kind clears the
 * request by its key. Kind 0 copies the controller's paused flag and pending seek under the
 * controller's lock, then makes its playback calls after the lock is released.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PendingRequestTask implements Function0 {
    public final int kind;
    public final PlaybackController controller;
    public final PendingLoad pendingLoad;

    public PendingRequestTask(PlaybackController playbackController, PendingLoad pendingLoad, int i) {
        this.kind = i;
        this.controller = playbackController;
        this.pendingLoad = pendingLoad;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                PlaybackController controller = this.controller;
                String requestKey = pendingLoad.requestKey;
                PendingLoad pending;
                boolean play;
                Number seekPosition;
                // Take over the pending load only if it still belongs to this request.
                synchronized (controller) {
                    pending = controller.currentRequest;
                    // A null currentRequest or one with a different key means this load is no
                    // longer pending, so the task ends without touching the controller.
                    if (pending == null || !Checks.areEqual(pending.requestKey, requestKey)) {
                        return Unit.INSTANCE;
                    }
                    // currentRequest, paused and pendingSeek are cleared inside the lock, so
                    // only one task can take them over.
                    controller.currentRequest = null;
                    controller.currentSourceKey = pending.source.protocolAddressKey;
                    play = controller.paused;
                    seekPosition = controller.pendingSeek;
                    controller.paused = false;
                    controller.pendingSeek = null;
                }
                // Playback is requested first, then the saved seek, then play if the saved flag
                // was set; these calls run outside the synchronized block.
                controller.requestPlayback(pending.mediaRequest, pending.metadata, pending.awaitInitialSeek);
                if (seekPosition != null) {
                    controller.seek(seekPosition.longValue());
                }
                if (play) {
                    controller.play();
                }
                return Unit.INSTANCE;
            }
            default: {
                String requestKey = pendingLoad.requestKey;
                this.controller.clearRequest(requestKey);
                return Unit.INSTANCE;
            }
        }
    }
}
