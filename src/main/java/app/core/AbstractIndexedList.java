package app.core;

import java.util.AbstractList;
import java.util.List;

/**
 * Subclasses supply the elements and the count. size() calls computeSize() on every call.
 */
public abstract class AbstractIndexedList extends AbstractList implements List {
    public abstract Object getElementAt(int i);

    public abstract int computeSize();

    @Override // java.util.AbstractList
    public final Object remove(int i) {
        return getElementAt(i);
    }

    @Override // java.util.AbstractCollection
    public final int size() {
        return computeSize();
    }
}
