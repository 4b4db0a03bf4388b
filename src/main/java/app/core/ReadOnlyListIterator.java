/*
 * Gives a ListIterator over a ReadOnlyList that can start at any index from 0 to size and step
 * both forward and backward. Any attempt to change the list throws.
 */
package app.core;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks a {@link ReadOnlyList} both ways from a start index; it cannot change the list.
 */
public final class ReadOnlyListIterator extends ArrayIterator implements ListIterator {

    public ReadOnlyListIterator(ReadOnlyList list, int index) {
        super(0, list);
        int size = list.size();
        // The index may equal size, e.g. 0 to 3 for three elements, which starts past the last
        // element so that only previous() returns anything.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }
        // Set after super so that the chosen start replaces the 0 passed up.
        this.position = index;
    }

    @Override
    public boolean hasPrevious() {
        return this.position > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Steps back before reading: from position 3 it returns element 2 and leaves position at
        // 2, which nextIndex then reports.
        this.position--;
        return ((ReadOnlyList) this.source).get(this.position);
    }

    @Override
    public int nextIndex() {
        return this.position;
    }

    @Override
    public int previousIndex() {
        return this.position - 1;
    }

    @Override
    public void set(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public void add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
