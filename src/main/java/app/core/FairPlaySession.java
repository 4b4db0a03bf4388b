package app.core;

import java.util.concurrent.atomic.AtomicReference;

/** The keys of the mirror session currently playing, if any. */
public final class FairPlaySession {
    public static final AtomicReference<FairPlayKeys> current = new AtomicReference<>();

    private FairPlaySession() {
    }

    public static void setCurrent(FairPlayKeys keys) {
        current.set(keys);
    }

    public static boolean isActive(String sessionId) {
        FairPlayKeys keys = current.get();
        return keys != null && sessionId != null && sessionId.equals(keys.id);
    }

    /** Drops the current keys when they belong to sessionId. */
    public static void clear(String sessionId) {
        FairPlayKeys keys = current.get();
        if (keys != null && keys.id.equals(sessionId)) {
            current.compareAndSet(keys, null);
        }
    }
}
