/*
 * When run, starts the stream source and attaches a SubscribeCallback to the PendingResult it
 * returns, through ImmediateExecutor.INSTANCE. The callback gets the session, the subscriber and
 * both shared flags.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamSubscribeTask implements Runnable {
    public final SessionHandle session;
    public final StreamSource source;
    /**
     * Both flags are passed to the callback as the same objects, so any other holder of these
     * AtomicBooleans sees the values it sets.
     */
    public final AtomicBoolean startedFlag;
    public final PendingSession subscriber;
    public final AtomicBoolean completedFlag;

    public StreamSubscribeTask(SessionHandle session, StreamSource source, AtomicBoolean startedFlag, PendingSession subscriber, AtomicBoolean completedFlag) {
        this.session = session;
        this.source = source;
        this.startedFlag = startedFlag;
        this.subscriber = subscriber;
        this.completedFlag = completedFlag;
    }

    @Override
    public final void run() {
        SessionHandle queue = this.session;
        // The source is only started when run() is called, not when the task is built.
        PendingResult future = source.run();
        future.addListener(new SubscribeCallback(queue, this.startedFlag, this.subscriber, this.completedFlag), ImmediateExecutor.INSTANCE);
    }
}
