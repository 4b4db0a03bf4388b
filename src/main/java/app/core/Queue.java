package app.core;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function1;

/**
 * Runs one access check at a time on its executor (TaskRunner2 kind 3) and hands the outcome to
 * callback; inFlight is set while a check runs.
 */
public final class Queue {
    public final Executor executor;
    public final AccessCheck task;
    public final Function1 callback;
    public final AtomicBoolean inFlight = new AtomicBoolean(false);

    public Queue(Executor executor, AccessCheck task, Function1 callback) {
        this.executor = executor;
        this.task = task;
        this.callback = callback;
    }
}
