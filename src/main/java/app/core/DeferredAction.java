/*
 * Runs a deferred action chosen by kind. Kind 0 asks a PlaybackController to launch its stop
 * action with the stored token. Any other kind restores a ScheduledPlayer, but only when the
 * player has not stopped and its token still equals the one captured here.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredAction implements Function0 {

    public final Object target;
    public final long token;
    public final int kind;

    public DeferredAction(int kind, long token, Object target) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                long stopToken = this.token;
                ActionDispatcher actionDispatcher = new ActionDispatcher(10);
                ((PlaybackController) this.target).launchPlayer("com.ralsatro.receiver.playback.STOP", stopToken, actionDispatcher);
                return Unit.INSTANCE;
            default:
                ScheduledPlayer scheduledPlayer = (ScheduledPlayer) this.target;
                long expectedToken = this.token;
                // Locking the player makes the check and increment atomic, and the increment turns
                // later actions holding the same token into no-ops.
                synchronized (scheduledPlayer) {
                    if (!scheduledPlayer.stopped && expectedToken == scheduledPlayer.currentToken) {
                        scheduledPlayer.currentToken++;
                        scheduledPlayer.restore.invoke();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
