package app.core;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

/** A frame that finds the mirror decode queue full is dropped and counted. */
public final class DecodeRejectionHandler implements RejectedExecutionHandler {
    public static final AtomicLong rejected = new AtomicLong(0L);

    @Override
    public final void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        long dropped = rejected.incrementAndGet();
        if (dropped <= 3 || dropped % 300 == 0) {
            AppLogger.warn("MirrorPlayback", "Mirror decode queue full; frame dropped count=" + dropped);
        }
    }
}
