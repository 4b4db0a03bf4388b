/*
 * Listens for layout passes on the mirror root and asks the activity to refit the surface only
 * when the width or height actually changed.
 */
package app.core;

import android.view.View;
import android.widget.FrameLayout;

import com.ralsatro.receiver.ui.ScreenMirrorActivity;

/** Refits the mirror surface whenever the root layout changes size. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final FrameLayout root;
    public final ScreenMirrorActivity activity;

    public LayoutChangeListener(FrameLayout root, ScreenMirrorActivity activity) {
        this.root = root;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Compares sizes, not positions: a move from left 0 to left 10 that keeps the width at
        // 1280 triggers nothing.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            this.activity.updateSurfaceSize();
        }
    }
}
