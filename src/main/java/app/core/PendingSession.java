/*
 * Holds the state of a session that is being started: its owner, callback and config, a queue, and
 * a state that begins at INITIAL next to a separate start state, with a finished flag.
 */
package app.core;

import java.util.ArrayDeque;

public final class PendingSession {
    public final Object owner;
    public final SessionCallback callback;
    public SessionConfig config;
    public SessionState startState;
    /**
     * The queue starts empty, and no code in this class adds to it or reads it.
     */
    public final ArrayDeque queue;
    public SessionState state;
    public boolean finished;

    public PendingSession(Object owner, SessionCallback callback, SessionConfig config, SessionState startState) {
        this.owner = owner;
        this.callback = callback;
        this.config = config;
        this.startState = startState;
        this.queue = new ArrayDeque();
        this.state = SessionState.INITIAL;
    }
}
