/*
 * Holds one immutable sample of inbound video: its decoded width, height and frame rate, five
 * counters given as deltas, and three timings in milliseconds. The constructor only stores its
 * arguments. Each sample therefore keeps a reference to the same baseline object its deltas were
 * measured against.
 */
package app.core;

/** One inbound video sample: size, rate, the counter deltas since the baseline and the timings. */
public final class InboundVideoStats {
    public final int width;
    public final int height;
    public final int framesPerSecond;
    public final int framesDroppedDelta;
    public final int freezeCountDelta;
    public final int packetsLostDelta;
    public final int pliCountDelta;
    public final int nackCountDelta;
    public final double decodeMs;
    public final double processingMs;
    public final double jitterBufferMs;
    /**
     * The reference point the five delta fields were counted from; the reference is stored as
     * passed, so several samples can share one baseline.
     */
    public final StatsBaseline baseline;

    public InboundVideoStats(int width, int height, int framesPerSecond, int framesDroppedDelta, int freezeCountDelta,
                             int packetsLostDelta, int pliCountDelta, int nackCountDelta, double decodeMs, double processingMs,
                             double jitterBufferMs, StatsBaseline baseline) {
        this.width = width;
        this.height = height;
        this.framesPerSecond = framesPerSecond;
        this.framesDroppedDelta = framesDroppedDelta;
        this.freezeCountDelta = freezeCountDelta;
        this.packetsLostDelta = packetsLostDelta;
        this.pliCountDelta = pliCountDelta;
        this.nackCountDelta = nackCountDelta;
        this.decodeMs = decodeMs;
        this.processingMs = processingMs;
        this.jitterBufferMs = jitterBufferMs;
        this.baseline = baseline;
    }
}
