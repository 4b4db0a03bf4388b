package app.core;

import android.app.Activity;
import android.app.Dialog;

/**
 * Dialog helpers for the TV screens.
 */
public final class Utils {
    private Utils() {
    }

    /** Shows the dialog unless its activity is already going away. */
    public static void showDialog(Activity activity, Dialog dialog) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }
}
