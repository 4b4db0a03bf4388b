/*
 * A Runnable that reports a listener-related analytics event for the player held by owner, with
 * kind choosing the event. Kind 0 sends event 1007, stamped with the dispatcher's current event
 * time. Every other kind first waits for the listener's lock, then sends event 1013 stamped with
 * the reading period's event time, and then clears the player's pendingListener.
 */
package app.core;

public final class PendingTask implements Runnable {
    public final int kind;
    public final PlayerHolder owner;
    public final LockObject callback;

    public PendingTask(PlayerHolder owner, LockObject listener, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.callback = listener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                PlayerHolder owner = this.owner;
                String str = Constants.TAG;
                PlayerCore player = owner.components.player;
                Dispatcher2 dispatcher = player.analytics;
                AnalyticsTime eventTime = dispatcher.currentEventTime();
                dispatcher.sendEvent(eventTime, 1007, new TypedAction(eventTime, this.callback, 2));
                break;
            }
            default: {
                PlayerHolder owner = this.owner;
                LockObject listener = this.callback;
                // waits until no other thread holds the listener's lock
                synchronized (listener) {
                }
                ComponentHolder components = owner.components;
                String str = Constants.TAG;
                PlayerCore player = components.player;
                Dispatcher2 dispatcher = player.analytics;
                AnalyticsTime eventTime = dispatcher.eventTimeFor((PeriodKey) dispatcher.periodQueue.readingPeriod);
                dispatcher.sendEvent(eventTime, 1013, new TypedAction(eventTime, listener, 7));
                // Clearing happens only after sendEvent returns, so pendingListener still refers
                // to this listener while the event is sent.
                player.pendingListener = null;
                break;
            }
        }
    }
}
