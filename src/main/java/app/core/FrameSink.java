package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralsatro.receiver.ui.WindowsStreamActivity;

/**
 * Where a WindowsStreamReceiver delivers frames. Kind 0 decodes JPEG frames and shows them;
 * kind 1 hands H.264 frames to the activity's video thread.
 */
public final class FrameSink implements ReceiverListener {
    public final WindowsStreamActivity activity;
    public final int kind;

    public FrameSink(WindowsStreamActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /** A JPEG frame that does not decode is skipped. */
    public final void onFrame(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        this.activity.runOnUiThread(new StreamWorker(this.activity, bitmap, 3));
    }

    public final void onFrame(H264Frame frame) {
        this.activity.runOnVideoThread(new MultiTask(this.activity, frame, 15));
    }
}
