/*
 * Presents an ArrayList as a mutable list whose indexes are mapped through ListIndexes before each
 * access to the delegate. Writes go straight to the delegate and reads come from it, so either
 * side sees the other's changes.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public final class IndexedListView extends AbstractIndexedList {

    public final ArrayList delegate;

    public IndexedListView(ArrayList delegate) {
        this.delegate = delegate;
    }

    @Override // app.core.AbstractIndexedList
    public final int getSize() {
        return this.delegate.size();
    }

    @Override
    public final void add(int index, Object obj) {
        // Insertion uses the position mapping rather than the element mapping used by get, set and
        // removeAt, because a List insertion index may equal the size, one past the last element.
        this.delegate.add(ListIndexes.reversePositionIndex(this, index), obj);
    }

    @Override // app.core.AbstractIndexedList
    public final Object removeAt(int index) {
        return this.delegate.remove(ListIndexes.reverseElementIndex(this, index));
    }

    @Override
    public final void clear() {
        // Clearing needs no index mapping, so it empties the delegate directly.
        this.delegate.clear();
    }

    @Override
    public final Object get(int index) {
        return this.delegate.get(ListIndexes.reverseElementIndex(this, index));
    }

    @Override
    public final Iterator iterator() {
        // Both iterator() and listIterator() start at position 0 of this view, which the element
        // mapping may place elsewhere in the delegate.
        return new ReversedListIterator(this, 0);
    }

    @Override
    public final ListIterator listIterator() {
        return new ReversedListIterator(this, 0);
    }

    @Override
    public final Object set(int index, Object obj) {
        return this.delegate.set(ListIndexes.reverseElementIndex(this, index), obj);
    }

    @Override
    public final ListIterator listIterator(int index) {
        return new ReversedListIterator(this, index);
    }
}
