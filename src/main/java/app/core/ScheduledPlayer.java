package app.core;

import kotlin.jvm.functions.Function0;

/**
 * Pauses something now and restores it after a delay: each pause takes a new token, and only the
 * restore scheduled with the latest token runs (DeferredAction kind 1), so repeated pauses extend
 * the pause. Once closed nothing pauses or restores.
 */
public final class ScheduledPlayer implements AutoCloseable {
    public final Function0 pause;
    public final Function0 restore;
    public final BiTransform delay;
    public boolean stopped;
    public long currentToken;

    public ScheduledPlayer(Function0 pause, Function0 restore, BiTransform delay) {
        this.pause = pause;
        this.restore = restore;
        this.delay = delay;
    }

    @Override
    public final synchronized void close() {
        this.stopped = true;
        this.currentToken++;
    }
}
