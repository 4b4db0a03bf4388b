/*
 * Closes one of two kinds of resources, chosen by the constructor. Kind 1 owns a
 * ThreadPoolExecutor that runs Function0 tasks via tryExecute and is shut down on close. Kind 0
 * holds a SessionStore and a TimeValue, and closing removes the store entry keyed by that value.
 * tryExecute works only for kind 1, because it casts target to the executor.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.functions.Function0;

public final class TaskExecutor implements AutoCloseable {

    // 0: closing removes an entry from a session store; 1: owns a thread pool.
    public final int kind;
    // Kind 0: the SessionStore; kind 1: the default thread factory.
    public final Object context;
    // Kind 0: the TimeValue key; kind 1: the ThreadPoolExecutor.
    public final Object target;

    public TaskExecutor(String threadNamePrefix, int maxThreads) {
        this.kind = 1;
        this.context = Executors.defaultThreadFactory();
        // Checked after the fields are set, but a non-positive count still aborts construction.
        if (maxThreads <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The pool keeps no threads while idle.

        final long keepAliveTime = 30000L;
        // The SynchronousQueue holds no tasks. Each execute hands off to an idle thread or starts
        // one, up to maxThreads; otherwise AbortPolicy throws. Idle threads end after 30 seconds.
        this.target = new ThreadPoolExecutor(
                0,
                maxThreads,
                keepAliveTime,
                TimeUnit.MILLISECONDS,
                new SynchronousQueue<Runnable>(),
                new TaskThreadFactory(this, threadNamePrefix),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public final void close() {
        switch (kind) {
            case 0: {
                SessionStore motionState = (SessionStore) this.context;
                TimeValue integerValues = (TimeValue) this.target;
                // Removal holds the store's monitor, and the key is boxed as a Long.
                synchronized (motionState) {
                    ((LinkedHashMap<?, ?>) motionState.entries).remove(Long.valueOf(integerValues.value));
                }
                return;
            }
            default: {
                ((ThreadPoolExecutor) this.target).shutdownNow();
                return;
            }
        }
    }

    /**
     * Wraps the task in a TaskRunnable. It returns false instead of throwing when every thread is
     * busy and the pool is at maxThreads.
     */
    public boolean tryExecute(Function0 task) {
        final TaskRunnable runner = new TaskRunnable(0, task);
        try {
            ((ThreadPoolExecutor) this.target).execute(runner);
            return true;
        } catch (RejectedExecutionException e) {
            // No free thread to take the task.
        }

        return false;
    }

    /**
     * Needs no setup; the entry is removed only when close runs.
     */
    public TaskExecutor(SessionStore motionState, TimeValue integerValues) {
        this.kind = 0;
        this.context = motionState;
        this.target = integerValues;
    }
}
