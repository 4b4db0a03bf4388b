/*
 * Applies one codec configuration to the shared MirrorPlayback decoder state when run. A new
 * configuration replaces the stored config bytes. When a callback is also present, it clears the
 * GOP cache and releases the decoder before tryConfigureDecoder runs. A duplicate only retries
 * configuration, logging when a decoder is already active.
 */
package app.core;

import java.util.Arrays;

public final class CodecConfigTask implements Runnable {
    public final boolean isDuplicate;
    public final CodecConfig config;
    public final CodecConfig callback;

    public CodecConfigTask(boolean isDuplicate, CodecConfig config, CodecConfig callback) {
        this.isDuplicate = isDuplicate;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MirrorPlayback mirror = MirrorPlayback.INSTANCE;
        CodecConfig config = this.config;
        boolean isDuplicate = this.isDuplicate;
        if (!isDuplicate) {
            // Stores a copy, so later writes to config.annexB do not alter the saved
            // configuration.
            MirrorPlayback.codecConfig = Arrays.copyOf(config.annexB, config.annexB.length);
            Intrinsics.checkNotNullExpressionValue(MirrorPlayback.codecConfig, "copyOf(...)");
            if (callback != null) {
                MirrorPlayback.gopCache.clear();
                MirrorPlayback.releaseDecoder();
            }
        }
        MirrorPlayback.tryConfigureDecoder();
        if (isDuplicate && MirrorPlayback.decoder != null) {
            Logger2 log = Log2.buffer;
            Log2.info("MirrorPlayback", "Mirror duplicate codec config kept active decoder " + config.describe());
        }
    }
}
