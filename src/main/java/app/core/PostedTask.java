package app.core;

import android.view.View;
import com.ralsatro.receiver.ui.ScreenMirrorActivity;

/**
 * On the main thread after the first mirror frame is rendered (kind 6): the waiting text goes
 * and the surface is fitted to the stream's size.
 */
public final class PostedTask implements Runnable {
    public final int kind;

    public PostedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ScreenMirrorActivity activity = (ScreenMirrorActivity) MirrorPlayback.surfaceRef.get();
        if (activity == null) {
            return;
        }
        CodecConfig config = MirrorPlayback.config;
        if (config != null) {
            activity.videoWidth = config.width;
            activity.videoHeight = config.height;
        }
        activity.waitingView.setVisibility(View.GONE);
        activity.updateSurfaceSize();
    }
}
