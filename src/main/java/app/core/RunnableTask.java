/*
 * Deferred event sender. kind picks one of two target types, and run builds an event from slot,
 * timeStart and timeEnd and sends it through that target's dispatcher.
 */
package app.core;

public final class RunnableTask implements Runnable {
    /**
     * 0 means target is a PlayerHolder, and any other value means a HandlerSlot; the cast in run
     * fails if target has the other type.
     */
    public final int kind;
    public final Object target;
    public final int slot;
    public final long timeStart;
    public final long timeEnd;

    public RunnableTask(Object target, int slot, long timeStart, long timeEnd, int kind) {
        this.kind = kind;
        this.target = target;
        this.slot = slot;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    // Forwards the stored values to the dispatcher as an event with the given id.
    @Override
    public void run() {
        Object target = this.target;
        switch (kind) {
            case 0: {
                PlayerHolder holder = (PlayerHolder) target;
                Dispatcher2 dispatcher = holder.owner.service.dispatcher;
                EventTime eventTime = dispatcher.currentEventTime();
                dispatcher.sendEvent(eventTime, 1011, new TypedAction(
                        eventTime, slot, timeStart, timeEnd));
                return;
            }
            default: {
                HandlerSlot slotObj = (HandlerSlot) target;
                Dispatcher2 dispatcher2 = slotObj.dispatcher;
                PlaybackStateHolder playbackState = dispatcher2.playbackState;
                // The event time is taken for the last period in the queue, or for null when the
                // queue is empty, so the event is still sent with an empty queue.
                EventTime eventTime = dispatcher2.eventTimeFor(((PeriodList) playbackState.queue).isEmpty() ? null : (MediaPeriodId) ArrayHelpers.lastElement((PeriodList) playbackState.queue));
                dispatcher2.sendEvent(eventTime, 1006, new SessionUpdateEvent(eventTime, slot, timeStart, timeEnd));
                return;
            }
        }
    }
}
