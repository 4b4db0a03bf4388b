/*
 * Wraps a platform DisplayCutout so that equality, hashing and text all follow the wrapped cutout.
 */
package app.core;

import android.view.DisplayCutout;

public final class DisplayCutoutWrapper {
    public final DisplayCutout cutout;

    public DisplayCutoutWrapper(DisplayCutout displayCutout) {
        this.cutout = displayCutout;
    }

    @Override
    public final boolean equals(Object other) {
        // Two wrappers are equal when they are the same object, or of exactly this class with
        // cutouts that ObjectUtil.equal matches; hashCode needs a non-null cutout.
        if (this != other) {
            if (other != null && DisplayCutoutWrapper.class == other.getClass()) {
                return ObjectUtil.equal(this.cutout, ((DisplayCutoutWrapper) other).cutout);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.cutout.hashCode();
    }

    @Override
    public final String toString() {
        return "DisplayCutoutCompat{" + this.cutout + "}";
    }
}
