package app.core;

/**
 * An {@link IntRange} under the name some callers use.
 */
public class NumberRange extends IntRange {
    public static final NumberRange EMPTY = new NumberRange(1, 0, 1);

    public NumberRange(int first, int last, int step) {
        super(first, last, step);
    }
}
