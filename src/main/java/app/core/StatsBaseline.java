/*
 * An immutable snapshot: its fields are final, so each report needs a new instance. All ten
 * counters are doubles, whole counts such as framesDecoded included.
 */
package app.core;

/** The cumulative inbound video counters of one stats report, the base of the next deltas. */
public final class StatsBaseline {
    public final double framesDecoded;
    public final double framesDropped;
    public final double freezeCount;
    public final double packetsLost;
    public final double pliCount;
    public final double nackCount;
    /**
     * In WebRTC stats these three are summed seconds; dividing a delta by the framesDecoded or
     * jitterBufferEmittedCount delta gives a per-frame average.
     */
    public final double totalDecodeTime;
    public final double totalProcessingDelay;
    public final double jitterBufferDelay;
    public final double jitterBufferEmittedCount;

    public StatsBaseline(double framesDecoded, double framesDropped, double freezeCount, double packetsLost, double pliCount,
                         double nackCount, double totalDecodeTime, double totalProcessingDelay, double jitterBufferDelay,
                         double jitterBufferEmittedCount) {
        this.framesDecoded = framesDecoded;
        this.framesDropped = framesDropped;
        this.freezeCount = freezeCount;
        this.packetsLost = packetsLost;
        this.pliCount = pliCount;
        this.nackCount = nackCount;
        this.totalDecodeTime = totalDecodeTime;
        this.totalProcessingDelay = totalProcessingDelay;
        this.jitterBufferDelay = jitterBufferDelay;
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
    }
}
