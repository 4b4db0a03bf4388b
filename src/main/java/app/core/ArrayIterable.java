package app.core;

import java.util.Iterator;

/**
 * The bytes of an array as an Iterable of Byte, read in order each time it is iterated (Kotlin's
 * asIterable). Kind 0, the only kind, holds a byte array.
 */
public final class ArrayIterable implements Iterable {
    public final int kind;
    public final Object source;

    public ArrayIterable(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return new ArrayIterator(1, this.source);
    }
}
