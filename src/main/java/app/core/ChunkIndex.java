/*
 * Seek map over a table of chunks held as parallel arrays, where index i gives a chunk's byte
 * size, file offset, start time and duration. Total duration is the last chunk's start time plus
 * its duration, or 0 when the table is empty. Seeking picks a chunk through a binary search on
 * start times and returns its start point, plus the next chunk's start when the target lies inside
 * it.
 */
package app.core;

import java.util.Arrays;

public final class ChunkIndex implements SeekMap {
    public final int[] sizes;
    public final long[] offsets;
    public final long[] durationsUs;
    public final long[] timesUs;
    public final int length;
    public final long durationUs;

    public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
        this.sizes = sizes;
        this.offsets = offsets;
        this.durationsUs = durationsUs;
        this.timesUs = timesUs;
        int length = sizes.length;
        this.length = length;
        // With chunks starting at 0 and 1000 with durations 1000 and 500, the total is 1000 + 500
        // = 1500.
        this.durationUs = length > 0 ? durationsUs[length - 1] + timesUs[length - 1] : 0;
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final ObjectPair getSeekPoints(long timeUs) {
        long[] times = this.timesUs;
        // The chosen index is used directly, so an empty table cannot be searched here.
        int index = Constants.binarySearch(times, timeUs, true);
        long seekTimeUs = times[index];
        long[] chunkOffsets = this.offsets;
        SeekPoint seekPoint = new SeekPoint(seekTimeUs, chunkOffsets[index]);
        // A second point is added only when the chosen chunk starts before the target and a next
        // chunk exists. For starts {0,1000,2000} and a target of 1500 resolved to index 1, the
        // points are 1000 and 2000.
        if (seekTimeUs < timeUs) {
            int i = this.length;
            if (index != i - 1) {
                int nextIndex = index + 1;
                return new ObjectPair(seekPoint, new SeekPoint(times[nextIndex], chunkOffsets[nextIndex]));
            }
        }
        return new ObjectPair(seekPoint, seekPoint);
    }

    @Override
    public final long getDurationUs() {
        return this.durationUs;
    }

    @Override
    public final String toString() {
        return "ChunkIndex(length=" + this.length + ", sizes=" + Arrays.toString(this.sizes) + ", offsets=" + Arrays.toString(this.offsets) + ", timeUs=" + Arrays.toString(this.timesUs) + ", durationsUs=" + Arrays.toString(this.durationsUs) + ")";
    }
}
