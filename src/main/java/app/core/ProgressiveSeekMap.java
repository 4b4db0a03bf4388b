/*
 * Estimates byte positions for seeking in an Ogg stream by scaling time linearly across the
 * seeker's byte range.
 */
package app.core;

import java.math.BigInteger;

public final class ProgressiveSeekMap implements SeekIndex {
    public final OggPageSeeker source;

    public ProgressiveSeekMap(OggPageSeeker oggPageSeeker) {
        this.source = oggPageSeeker;
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final ObjectPair getSeekPoints(long timeUs) {
        OggPageSeeker oggPageSeeker = this.source;
        BigInteger granule = BigInteger.valueOf(oggPageSeeker.source.sampleRate * timeUs / 1000000L);
        long end = oggPageSeeker.end;
        long start = oggPageSeeker.start;
        // At 48000 Hz, 2 s gives granule 96000; with bytes 0 to 1000000 and totalDuration 960000
        // that maps to 100000, and minus 30000 gives 70000, clamped to [start, end - 1];
        // BigInteger keeps the product from overflowing.
        long position = MathUtil.constrain(granule.multiply(BigInteger.valueOf(end - start)).divide(BigInteger.valueOf(oggPageSeeker.totalDuration)).longValue() + start
                - 30000L, oggPageSeeker.start, end - 1L);
        SeekPosition seekPosition = new SeekPosition(timeUs, position);
        return new ObjectPair(seekPosition, seekPosition);
    }

    @Override
    public final long getDurationUs() {
        OggPageSeeker oggPageSeeker = this.source;
        OggStreamReader reader = oggPageSeeker.source;
        return oggPageSeeker.totalDuration * 1000000L / reader.sampleRate;
    }
}
