package app.core;

import androidx.media3.ui.AspectRatioFrameLayout;

/** Posted task for an {@link AspectRatioFrameLayout}; running it clears the pending flag. */
public final class LayoutResetTask implements Runnable {
    /** Set while the task is posted; cleared when it runs. */
    public boolean pending;
    public final AspectRatioFrameLayout frameLayout;

    public LayoutResetTask(AspectRatioFrameLayout frameLayout) {
        this.frameLayout = frameLayout;
    }

    @Override
    public void run() {
        // Cleared on run so a later post can set it again; this class never sets it to true.
        pending = false;
        int i = AspectRatioFrameLayout.k;
    }
}
