/*
 * Plain holder of four boolean flags, a delay and a last timestamp.
 */
package app.core;

public final class PollState {
    public boolean enabled;
    public boolean paused;
    public boolean failed;
    public boolean finished;
    public long delayMs;
    public long lastTimestamp;

    /**
     * lastTimestamp starts at Long.MIN_VALUE, below any real value. The int constructor ignores
     * its argument and leaves lastTimestamp at 0.
     */
    public PollState() {
        lastTimestamp = Long.MIN_VALUE;
    }

    public PollState(int i) {
    }
}
