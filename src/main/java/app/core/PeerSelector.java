package app.core;

import kotlin.jvm.functions.Function0;

/**
 * A gate in front of the receiving servers. It starts waiting, is opened once its servers are up
 * (or cancelled when they fail to start) and closed when they stop. While it is open, and its
 * condition (if any) holds, actions run through {@link #runIfOpen} under the gate's lock, so
 * {@link #close} waits for a running action to finish and none starts afterwards. Kind 1 is the
 * receiver's main gate, kind 2 the gate of one protocol's servers.
 */
public final class PeerSelector {
    private static final int WAITING = 0;
    private static final int OPEN = 1;
    private static final int CANCELLED = 2;
    private static final int CLOSED = 3;

    public final Function0 condition;
    public final int kind;
    private int state = WAITING;

    public PeerSelector(Function0 condition, int kind) {
        this.condition = condition;
        this.kind = kind;
    }

    public final synchronized void open() {
        if (state == WAITING) {
            state = OPEN;
        }
    }

    public final synchronized void cancel() {
        if (state == WAITING) {
            state = CANCELLED;
        }
    }

    public final synchronized void close() {
        state = CLOSED;
    }

    public final synchronized boolean isOpen() {
        return state == OPEN && (condition == null || Boolean.TRUE.equals(condition.invoke()));
    }

    public final synchronized boolean runIfOpen(Function0 action) {
        if (!isOpen()) {
            return false;
        }
        action.invoke();
        return true;
    }
}
