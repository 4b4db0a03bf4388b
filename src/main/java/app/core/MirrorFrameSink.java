package app.core;

import kotlin.jvm.functions.Function0;

/**
 * The mirror presentation clock: the last timestamp handed to the decoder (kept strictly
 * increasing) and the time source used for frames without a sender timestamp.
 */
public final class MirrorFrameSink {
    public final Function0 timeSource;
    public long lastTimestampUs = Long.MIN_VALUE;

    /** The argument marks the time source as the default one, the monotonic clock. */
    public MirrorFrameSink(int defaults) {
        this.timeSource = new Function0() {
            @Override
            public Object invoke() {
                return System.nanoTime() / 1000L;
            }
        };
    }
}
