package app.core;

/**
 * The ArrayIterator under the name most callers use: kind 0 walks a ReadOnlyList, and the
 * one-argument form walks an object array.
 */
public final class WrappedIterator extends ArrayIterator {

    public WrappedIterator(int kind, Object source) {
        super(kind, source);
    }

    public WrappedIterator(Object[] array) {
        super(2, array);
    }
}
