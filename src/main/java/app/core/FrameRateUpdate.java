package app.core;

import com.ralsatro.receiver.ui.ScreenMirrorActivity;

/** On the main thread: lets the mirror screen pick a display mode for the sender's frame rate. */
public final class FrameRateUpdate implements Runnable {
    public final float frameRate;

    public FrameRateUpdate(float frameRate) {
        this.frameRate = frameRate;
    }

    @Override
    public final void run() {
        ScreenMirrorActivity activity = (ScreenMirrorActivity) MirrorPlayback.surfaceRef.get();
        if (activity != null) {
            activity.applyRefreshRate(this.frameRate);
        }
    }
}
