package app.core;

import androidx.media3.common.util.Assertions;

/**
 * The argument and state checks (media3 {@link Assertions}), Kotlin's roundToInt, and
 * {@link MediaUtil}'s null checks, under the name some callers use.
 */
public abstract class Preconditions extends MediaUtil {

    public static void checkArgument(boolean expression) {
        Assertions.checkArgument(expression);
    }

    public static void checkArgument(String message, boolean expression) {
        Assertions.checkArgument(expression, message);
    }

    public static void checkState(boolean expression) {
        Assertions.checkState(expression);
    }

    public static void checkState(String message, boolean expression) {
        Assertions.checkState(expression, message);
    }

    /**
     * The nearest int, halves rounded up; NaN cannot be rounded.
     */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    /**
     * The nearest int, halves rounded up, held to the int range; NaN cannot be rounded.
     */
    public static int roundToInt(double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) Math.round(value);
    }
}
