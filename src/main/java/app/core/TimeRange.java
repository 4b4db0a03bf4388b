/*
 * Pairs a start and an end time. UNSET holds the same sentinel value in both fields.
 */
package app.core;

public final class TimeRange {
    public final static TimeRange UNSET = new TimeRange(-9223372036854775807L, -9223372036854775807L);
    public final long start;
    public final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
