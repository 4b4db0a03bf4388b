package app.core;

/**
 * An {@link IntRange} under the name some callers use.
 */
public class IntBounds extends IntRange {

    public IntBounds(int first, int last) {
        super(first, last);
    }
}
