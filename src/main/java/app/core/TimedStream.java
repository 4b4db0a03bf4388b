/*
 * Pairs a ByteRangeUri with start and end times in milliseconds; by default, resolve ignores its
 * context and returns that source.
 */
package app.core;

public abstract class TimedStream {
    public final long endMs;
    public final ByteRangeUri source;
    public final long startMs;

    public TimedStream(ByteRangeUri source, long startMs, long endMs) {
        this.source = source;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public ByteRangeUri resolve(MediaContext mediaContext) {
        return this.source;
    }
}
