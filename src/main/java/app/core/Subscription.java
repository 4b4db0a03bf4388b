package app.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One GENA subscription. pending holds the latest status not yet sent; queued is set while a
 * delivery task is outstanding; eventKey is the next SEQ.
 */
public final class Subscription {
    public final String sid;
    public final NotifyCallback callback;
    public final EventType eventType;
    public volatile long expiresAt;
    public final AtomicInteger eventKey = new AtomicInteger(0);
    public final AtomicReference<PlaybackStatus> pending = new AtomicReference<>();
    public final AtomicBoolean queued = new AtomicBoolean(false);

    public Subscription(String sid, NotifyCallback callback, EventType eventType, long expiresAt) {
        this.sid = sid;
        this.callback = callback;
        this.eventType = eventType;
        this.expiresAt = expiresAt;
    }
}
