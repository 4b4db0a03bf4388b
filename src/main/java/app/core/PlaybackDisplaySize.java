/*
 * Immutable width and height pair with value equality. Its hash is 31 times width plus height, so
 * 1920 by 1080 gives 59520 plus 1080, which is 60600.
 */
package app.core;

import org.jetbrains.annotations.NotNull;

public final class PlaybackDisplaySize {
    public final int width;
    public final int height;

    public PlaybackDisplaySize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaybackDisplaySize)) {
            return false;
        }
        final PlaybackDisplaySize other2 = (PlaybackDisplaySize) other;
        return this.width == other2.width && this.height == other2.height;
    }

    @Override
    public final int hashCode() {
        return (this.width * 31) + this.height;
    }

    @NotNull
    @Override
    public final String toString() {
        return "PlaybackDisplaySize(width=" + this.width + ", height=" + this.height + ")";
    }
}
