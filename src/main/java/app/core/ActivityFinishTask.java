/*
 * Refreshes the UI of the held activity when run. The mode set at construction decides whether
 * that refresh first checks the activity's lifecycle state.
 */
package app.core;

import com.ralsatro.receiver.MainActivity;

public final class ActivityFinishTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ActivityFinishTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int i = this.mode;
        switch (i) {
            case 0:
                int flags = MainActivity.DEFAULT_FLAGS;
                activity.refreshUi();
                return;
            default:
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                // Any mode other than 0 skips the refresh once the activity is finishing or
                // destroyed, so a late run leaves a dead activity alone. Mode 0 refreshes without
                // this check.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.refreshUi();
                    return;
                }
                return;
        }
    }
}
