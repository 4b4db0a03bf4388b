/*
 * A TimedStream that also stores a start and an end range value, kept exactly as passed with no
 * checks.
 */
package app.core;

public final class SeekRangeMap extends TimedStream {
    public final long rangeEnd;
    public final long rangeStart;

    public SeekRangeMap(RangedUri rangedUri, long timeBase, long timeOffset, long rangeStart, long rangeEnd) {
        super(rangedUri, timeBase, timeOffset);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }
}
