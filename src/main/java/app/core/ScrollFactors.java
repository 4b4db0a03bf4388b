/*
 * Static pass-throughs to the scaled horizontal and vertical scroll factors of a
 * ViewConfiguration. These getters exist only from API level 26, so callers must check the version
 * first.
 */
package app.core;

import android.view.ViewConfiguration;

public abstract class ScrollFactors {
    public static float horizontalScrollFactor(final ViewConfiguration viewConfiguration) {
        return viewConfiguration.getScaledHorizontalScrollFactor();
    }

    public static float verticalScrollFactor(final ViewConfiguration viewConfiguration) {
        return viewConfiguration.getScaledVerticalScrollFactor();
    }
}
