package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

/** Set once the WebRTC library was initialized in this process. */
public final class InitGuard {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    private InitGuard() {
    }
}
