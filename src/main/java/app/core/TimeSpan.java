/*
 * Holds a start and end time as longs; the no-argument constructor sets both to
 * -9223372036854775807, one above Long.MIN_VALUE.
 */
package app.core;

public final class TimeSpan {
    public long startTime;

    public long endTime;

    public TimeSpan() {
        this.startTime = -9223372036854775807L;
        this.endTime = -9223372036854775807L;
    }

    public TimeSpan(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    // Leaves both times at zero
    public TimeSpan(int marker) {}
}
