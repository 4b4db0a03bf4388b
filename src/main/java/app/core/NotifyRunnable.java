/*
 * A runnable that looks up the slot at index in its owner's requests and posts event 1033 to the
 * owner's dispatcher. The event carries the current time, index, the slot's info index and the
 * enabled flag.
 */
package app.core;

public final class NotifyRunnable implements Runnable {
    public final Owner owner;
    public final int index;
    public final boolean enabled;

    public NotifyRunnable(Owner owner, int index, boolean enabled) {
        this.owner = owner;
        this.index = index;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        Owner sessionHost = owner;
        Slot request = sessionHost.requests[index];
        int rendererId = request.info.index;
        Dispatcher2 clock = sessionHost.dispatcher;
        // The same timestamp is both the post time and part of the payload.
        EventTime timing = clock.current();
        clock.post(timing, 1033, new SwitchHelper(timing, index, rendererId, enabled));
    }
}
