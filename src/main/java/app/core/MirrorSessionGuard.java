package app.core;

/**
 * Measures the sender's frame rate: the last frame timestamp and a window of recent frame
 * intervals (microseconds); the median of at least minSamples of the last maxSamples is reported
 * when it rises by more than half a frame per second.
 */
public final class MirrorSessionGuard {
    public Long lastTimestampUs;
    public final LogEntryQueue intervals = new LogEntryQueue();
    public final int maxSamples = 30;
    public final int minSamples = 10;
    public Float reportedRate;
}
