package shared;

import android.view.SurfaceHolder;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

/** Builds the player once the video surface exists, then unregisters itself. */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final MediaPlaybackActivity activity;

    public SurfaceCallback(MediaPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        holder.removeCallback(this);
        if (activity.surfaceCallback == this) {
            activity.surfaceCallback = null;
        }
        // The surface exists now; as in initializePlayerWhenSurfaceReady, no player is built while
        // a recreate task is pending or the screen is going away.
        if (activity.legacyRecreateTask == null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.initializePlayer();
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
