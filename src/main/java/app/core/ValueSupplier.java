/*
 * Returns a value chosen by kind on each call: a new PlaybackStatus, a timestamp, a constant true,
 * or whether a session is current; other kinds return Unit.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {
    public final int kind;

    public ValueSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new PlaybackStatus();
            case 10:
                // Microseconds from the monotonic nanoTime clock, not wall-clock time.
                return Long.valueOf(System.nanoTime() / 1000);
            case 11:
                return true;
            case 12:
                return Boolean.valueOf(SessionRegistry.INSTANCE.currentSession() != null);
            default:
                return Unit.INSTANCE;
        }
    }
}
