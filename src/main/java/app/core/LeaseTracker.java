package app.core;

/**
 * Remembers when the runtime lease was last renewed or a renewal was deferred, and says when the
 * next renewal is due: once half of the lease's lifetime has passed, and not within a minute of a
 * deferred attempt.
 */
public final class LeaseTracker {
    public static final long RETRY_AFTER_DEFERRAL_MS = 60_000L;

    public long renewedAt;
    public long deferredAt;

    public synchronized void record(long now, Object lease) {
        this.renewedAt = now;
        this.deferredAt = 0L;
    }

    public synchronized void recordDeferral(long now) {
        this.deferredAt = now;
    }

    public synchronized boolean shouldRefresh(long now, LicenseInfo lease) {
        if (this.deferredAt != 0L && now >= this.deferredAt && now - this.deferredAt < RETRY_AFTER_DEFERRAL_MS) {
            return false;
        }
        if (lease == null) {
            return true;
        }
        long lifetime = lease.validUntilMs - lease.issuedElapsedMs;
        long remaining = lease.validUntilMs - now;
        return remaining <= lifetime / 2;
    }
}
