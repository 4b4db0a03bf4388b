/*
 * Seek map that is always seekable and reports a fixed negative duration. Every requested time
 * gets one seek point built from that time and 0, used for both halves of the pair.
 */
package app.core;

public final class ZeroSeekMap implements SeekMap {
    @Override
    public final long getDurationUs() {
        return -9223372036854775807L;
    }

    @Override
    public final ObjectPair getSeekPoints(long time) {
        SeekPoint seekPoint;
        return new ObjectPair(seekPoint = new SeekPoint(time, 0L), seekPoint);
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }
}
