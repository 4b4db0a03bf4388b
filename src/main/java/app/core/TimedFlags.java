/*
 * Immutable value of a count, a millisecond time and an expired flag; the constructor takes count
 * first.
 */
package app.core;

public final class TimedFlags {
    public final long timeMillis;
    public final boolean expired;
    public final int count;

    public TimedFlags(int count, long timeMillis, boolean expired) {
        this.timeMillis = timeMillis;
        this.expired = expired;
        this.count = count;
    }
}
