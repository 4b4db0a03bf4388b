/*
 * Immutable pairing of a ScriptBundle with a start and an end time value.
 */
package app.core;

public final class TimeRangeChunk {
    public final ScriptBundle chunk;
    public final long startTimeUs;
    public final long endTimeUs;

    public TimeRangeChunk(ScriptBundle chunk, long startTimeUs, long endTimeUs) {
        this.chunk = chunk;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }
}
