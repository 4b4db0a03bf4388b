/*
 * Makes each thread through the executor's context, cast to a ThreadFactory, then renames it and
 * marks it daemon so it does not keep the JVM alive. One counter per factory keeps the names
 * unique.
 */
package app.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Threads of a TaskExecutor's pool: made by its default factory, named prefix-N, daemon. */
public final class TaskThreadFactory implements ThreadFactory {
    public final TaskExecutor executor;
    public final String namePrefix;
    private final AtomicInteger count = new AtomicInteger(0);

    public TaskThreadFactory(TaskExecutor executor, String namePrefix) {
        this.executor = executor;
        this.namePrefix = namePrefix;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = ((ThreadFactory) executor.context).newThread(runnable);
        // incrementAndGet numbers from 1, giving prefix-1, prefix-2 and so on.
        thread.setName(namePrefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
