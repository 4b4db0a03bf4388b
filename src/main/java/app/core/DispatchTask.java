/*
 * Runnable that sends one player event through the player's Dispatcher2. Mode 0 sends event 1015
 * with a DispatchAdapter built from the lock object. Any other mode first waits on the lock
 * object's monitor. It then sends event 1020 with an EventAdapter for the current period id and
 * clears the player's pendingState.
 */
package app.core;

/**
 * Runnable that reports a player event for the held lock object, selected by {@link #mode}.
 */
public final class DispatchTask implements Runnable {
    public final int mode;
    public final PlayerHolder arg0;
    public final LockObject arg1;

    public DispatchTask(PlayerHolder holder, LockObject eventFlags, int i) {
        this.mode = i;
        this.arg0 = holder;
        this.arg1 = eventFlags;
    }

    @Override // java.lang.Runnable
    public void run() {
        switch (this.mode) {
            case 0:
                PlayerHolder component = this.arg0;
                // getClass() here only forces a NullPointerException when the holder is null.
                component.getClass();
                String str = Constants.value;
                Player exoPlayerImpl = component.component.player;
                exoPlayerImpl.getClass();
                Dispatcher2 listeners = exoPlayerImpl.dispatcher;
                EventTime createEventTime = listeners.createEventTime();
                DispatchAdapter newTask = new DispatchAdapter(createEventTime, this.arg1, 15);
                listeners.sendEvent(createEventTime, 1015, newTask);
                break;
            default:
                PlayerHolder component2 = this.arg0;
                LockObject eventFlags = this.arg1;
                component2.getClass();
                // The empty block acquires and releases the monitor, so the task waits for any
                // current holder and sees what that holder wrote.
                synchronized (eventFlags) {
                }
                ComponentHolder nonNull = component2.component;
                String str2 = Constants.value;
                Player validLooper = nonNull.player;
                Dispatcher2 runtimeChecks = validLooper.dispatcher;
                EventTime createEventTime2 = runtimeChecks.createEventTime((MediaPeriodId) runtimeChecks.periodInfo.id);
                EventAdapter newTask2 = new EventAdapter(createEventTime2, eventFlags, 2);
                runtimeChecks.sendEvent(createEventTime2, 1020, newTask2);
                // Cleared only after the event has been sent.
                validLooper.pendingState = null;
                break;
        }
    }
}
