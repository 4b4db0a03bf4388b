/*
 * Maps between byte positions and media time for a stream whose byte span and duration are given
 * up front. Seeking is delegated to a SeekIndex that holds exactly one point: startPosition at
 * time 0. The constructor also derives an average bitrate from the byte span and the duration. The
 * remaining methods return stored values or forward to the index.
 */
package app.core;

import java.math.RoundingMode;

public final class ConstantBitrateSeekMap2 implements SeekMap2 {
    public final int bitrate;
    public final long endPosition;
    public final SeekIndex index;
    public final long startPosition;

    public ConstantBitrateSeekMap2(long durationUs, long endPosition, long startPosition) {
        this.index = new SeekIndex(durationUs, new long[]{startPosition}, new long[]{0});
        this.endPosition = endPosition;
        this.startPosition = startPosition;
        // This sentinel stays as the bitrate when the duration is the unset marker, or when the
        // computed value is not in 1..Integer.MAX_VALUE.
        int i = -2147483647;
        if (durationUs != -9223372036854775807L) {
            // Passes the byte span, 8 and the duration with half-up rounding. A zero-length span
            // or a value too large for an int therefore leaves the sentinel.
            long computedBitrate = Constants.computeBitrate(endPosition - startPosition, 8L, durationUs, RoundingMode.HALF_UP);
            if (computedBitrate > 0 && computedBitrate <= 2147483647L) {
                i = (int) computedBitrate;
            }
        }
        this.bitrate = i;
    }

    @Override // app.core.SeekMap2
    public final long getTimeUsAtPosition(long position) {
        SeekIndex seekIndex = this.index;
        StreamParser streamParser = seekIndex.timesUs;
        // Returns the unset-time marker when the index holds no times. Otherwise it looks up the
        // time at the position index found by binary search over the stored positions.
        return streamParser.count == 0 ? -9223372036854775807L : streamParser.getLongAt(Constants.binarySearchIndex(seekIndex.positions, position));
    }

    @Override // app.core.SeekMap2
    public final boolean isSeekable() {
        return this.index.isSeekable();
    }

    @Override // app.core.SeekMap2
    public final long getStartPosition() {
        return this.startPosition;
    }

    @Override // app.core.SeekMap2
    public final ObjectPair getSeekPoints(long timeUs) {
        return this.index.getSeekPoints(timeUs);
    }

    @Override // app.core.SeekMap2
    public final int getBitrate() {
        return this.bitrate;
    }

    @Override // app.core.SeekMap2
    public final long getDurationUs() {
        return this.index.durationUs;
    }

    @Override // app.core.SeekMap2
    public final long getEndPosition() {
        return this.endPosition;
    }
}
