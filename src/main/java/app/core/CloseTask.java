package app.core;

/** Holds an id and a result; {@link #close()} completes the base state with that result. */
public final class CloseTask extends AtomicState {

    public final int sessionId;

    public final ErrorResult owner;

    public CloseTask(int sessionId, ErrorResult owner) {
        this.sessionId = sessionId;
        this.owner = owner;
    }

    public final void close() {
        super.complete(this.owner);
    }
}
