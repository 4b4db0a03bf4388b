/*
 * A Runnable that, when run on whatever thread it was posted to, calls the mirror activity's
 * updateSurfaceSize to refit the surface.
 */
package app.core;

import com.ralsatro.receiver.ui.ScreenMirrorActivity;

/** Posted after a surface change: refits the mirror surface. */
public final class LayoutRunnable implements Runnable {
    public final ScreenMirrorActivity activity;
    public final int kind;

    public LayoutRunnable(ScreenMirrorActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.activity.updateSurfaceSize();
    }
}
