/*
 * PositionSeeker whose overrides ignore their input and return fixed values: position 0, bitrate
 * 0, duration -1 and max sample size -2147483647. The constructor hands its argument to
 * TimestampSeek.
 */
package app.core;

public final class ZeroDurationSeekMap extends TimestampSeek implements PositionSeeker {
    @Override
    public final long getPositionUs(long j) {
        return 0L;
    }

    @Override
    public final long getBitrate() {
        return 0L;
    }

    @Override
    public final long getDurationUs() {
        return -1L;
    }

    @Override
    public final int getMaxSampleSize() {
        return -2147483647;
    }

    public ZeroDurationSeekMap(long j) {
        super(j);
    }
}
