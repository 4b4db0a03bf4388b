/*
 * Frame that holds a decoded Bitmap and gives itself back to its MediaImageDecoder when released.
 */
package app.core;

import android.graphics.Bitmap;

public final class PooledBitmapFrame extends BaseTimedTask {

    public Bitmap bitmap;

    public final MediaImageDecoder owner;

    public PooledBitmapFrame(MediaImageDecoder owner) {
        this.owner = owner;
    }

    @Override
    public final void clear() {
        // Resets the bitmap and the inherited counter, timeout and flag, so a reused frame starts
        // empty.
        this.bitmap = null;
        counter = 0;
        timeoutMicros = 0L;
        flags = false;
    }

    @Override
    public final void release() {
        this.owner.releaseOutputBuffer(this);
    }
}
