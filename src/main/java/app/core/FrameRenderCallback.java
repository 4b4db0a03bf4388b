package app.core;

import android.media.MediaCodec;

/** Passes each frame the codec renders to the decoder's listener as (presentation time, render time). */
public final class FrameRenderCallback implements MediaCodec.OnFrameRenderedListener {
    public final VideoDecoder decoder;

    public FrameRenderCallback(VideoDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public final void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
        ((SuspendFunction) this.decoder.renderListener).invoke(presentationTimeUs, nanoTime);
    }
}
