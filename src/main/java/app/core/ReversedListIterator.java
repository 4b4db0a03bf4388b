/*
 * Walks an IndexedListView's backing list in reverse by wrapping a backing ListIterator and
 * swapping every direction. next calls previous, hasNext calls hasPrevious, and indices are
 * mirrored as size - 1 - backing index. The start index is mapped to a backing position through
 * Lists.toBackingIndex. remove and set go straight to the backing iterator.
 */
package app.core;

import java.util.ListIterator;

public final class ReversedListIterator implements ListIterator {
    public final IndexedListView iterator;
    public final ListIterator list;

    public ReversedListIterator(IndexedListView indexedListView, int i) {
        this.iterator = indexedListView;
        this.list = indexedListView.backing.listIterator(Lists.toBackingIndex(indexedListView, i));
    }

    @Override // java.util.ListIterator
    public final void add(Object obj) {
        ListIterator listIterator = this.list;
        listIterator.add(obj);
        // Steps back over the new element so it sits before the reversed cursor; the following
        // next then returns the element that preceded it in the backing list.
        listIterator.previous();
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final boolean hasNext() {
        return this.list.hasPrevious();
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return this.list.hasNext();
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final Object next() {
        return this.list.previous();
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        // E.g. with size 5 and a backing previousIndex of 3, the reversed next index is 5 - 1 - 3
        // = 1.
        return ArrayUtils.sizeOf(this.iterator) - 1 - this.list.previousIndex();
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        return this.list.next();
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        return ArrayUtils.sizeOf(this.iterator) - 1 - this.list.nextIndex();
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final void remove() {
        this.list.remove();
    }

    @Override // java.util.ListIterator
    public final void set(Object obj) {
        this.list.set(obj);
    }
}
