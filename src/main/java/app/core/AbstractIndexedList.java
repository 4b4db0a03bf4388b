package app.core;

import java.util.AbstractList;
import java.util.List;

/**
 * Subclasses remove the element at an index and supply the count. size() calls getSize() on every
 * call.
 */
public abstract class AbstractIndexedList extends AbstractList implements List {
    public abstract Object removeAt(int i);

    public abstract int getSize();

    @Override // java.util.AbstractList
    public final Object remove(int i) {
        return removeAt(i);
    }

    @Override // java.util.AbstractCollection
    public final int size() {
        return getSize();
    }
}
