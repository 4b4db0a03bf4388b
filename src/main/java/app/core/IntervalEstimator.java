/*
 * Watches a series of timestamps to judge whether they arrive at a steady interval. The gap
 * between the first two samples becomes the fixed reference. Each later gap counts as an inlier
 * when it is within 1,000,000 of that reference. A 15-slot ring records which recent slots were
 * outliers. reset zeroes the counters, so the next sample starts a new first timestamp and
 * reference.
 */
package app.core;

import java.util.Arrays;

public final class IntervalEstimator {
    public long firstTimestamp;
    public long inlierCount;
    public long intervalSum;
    public long lastTimestamp;
    public long referenceInterval;
    public long sampleCount;
    public final boolean[] outlierFlags = new boolean[15];
    public int outlierCount = 0;

    public final boolean isStable() {
        // Requires more than 15 samples and no outlier flag set anywhere in the ring.
        return this.sampleCount > 15 && this.outlierCount == 0;
    }

    public final void addSample(long timestamp) {
        long count = this.sampleCount;
        if (count == 0) {
            this.firstTimestamp = timestamp;
        } else if (count == 1) {
            long interval = timestamp - this.firstTimestamp;
            this.referenceInterval = interval;
            this.intervalSum = interval;
            this.inlierCount = 1;
        } else {
            long delta = timestamp - this.lastTimestamp;
            // The slot cycles with the sample count: count 16 uses slot 1 and count 30 uses slot
            // 0. Each flag therefore reflects the latest gap that landed in that slot.
            int slot = (int) (count % 15);
            // The reference is never updated after the second sample. Drift is judged against that
            // first gap, not against the running average.
            if (Math.abs(delta - this.referenceInterval) <= 1000000) {
                this.inlierCount++;
                this.intervalSum += delta;
                boolean[] flags = this.outlierFlags;
                // Clearing a flag only when it is set keeps outlierCount equal to the number of
                // true flags.
                if (flags[slot]) {
                    flags[slot] = false;
                    this.outlierCount--;
                }
            } else {
                boolean[] flags = this.outlierFlags;
                if (!flags[slot]) {
                    flags[slot] = true;
                    this.outlierCount++;
                }
            }
        }
        this.sampleCount++;
        this.lastTimestamp = timestamp;
    }

    public final void reset() {
        this.sampleCount = 0L;
        this.inlierCount = 0L;
        this.intervalSum = 0L;
        this.outlierCount = 0;
        Arrays.fill(this.outlierFlags, false);
    }
}
