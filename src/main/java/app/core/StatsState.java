package app.core;

import java.util.Map;

/**
 * Decides from the sender's stats whether its picture stands still: a sample counts as static
 * when the sender encodes at most one frame a second without a quality limitation; limit static
 * samples in a row make the sender static, any other sample starts the count again.
 */
public final class StatsState {
    public int limit;
    public int count;

    public final synchronized boolean evaluate(Map<String, ?> sample) {
        Object fps = sample.get("framesPerSecond");
        Object reason = sample.get("qualityLimitationReason");
        double framesPerSecond = fps instanceof Number ? ((Number) fps).doubleValue() : 0.0d;
        boolean unlimited = reason == null || "none".equals(reason);
        if (framesPerSecond <= 1.0d && unlimited) {
            if (this.count < this.limit) {
                this.count++;
            }
        } else {
            this.count = 0;
        }
        return this.count >= this.limit;
    }
}
