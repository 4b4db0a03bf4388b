package app.core;

import java.util.concurrent.TimeUnit;

/**
 * A no-op {@link Timeout}: it never sets a deadline and every method returns without effect.
 */
public final class NoTimeout extends Timeout {

    @Override
    public final Timeout timeoutNanos(long timeoutNanos) {
        return this;
    }

    @Override
    public final void clearDeadline() {
    }

    @Override
    public final Timeout timeout(long timeout, TimeUnit unit) {
        // A null unit is still rejected, even though the value is otherwise ignored.
        MediaUtil.checkParameterNotNull(unit, "unit");
        return this;
    }

}
