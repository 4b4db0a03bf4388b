package app.core;

import app.core.H1;

/** Posted task that dispatches event 1010 with the stored time through the holder's dispatcher. */
public final class ReportTask implements Runnable {
    public ReportTask(PlayerHolder owner, long timeUs) {
        this.owner = owner;
        this.timeUs = timeUs;
    }

    public final PlayerHolder owner;
    public final long timeUs;

    @Override
    public void run() {
        PlayerHolder holder = owner;
        // The dispatcher is looked up when the task runs, not when it is constructed.
        Dispatcher2 dispatcher = holder.binding.holder.dispatcher;
        H1 eventTime = dispatcher.createEventTime();
        // The event time is created just before dispatch; timeUs is the value captured at
        // construction.
        dispatcher.dispatchEvent(eventTime, 1010, new TypedAction(eventTime, timeUs));
    }
}
