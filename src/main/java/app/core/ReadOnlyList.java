/*
 * Base for lists that can be read but not changed. Subclasses supply backingSize and get, and
 * everything here is built on size and iteration. Every mutator throws
 * UnsupportedOperationException. Lookups, equality, hashing and toString walk an iterator from the
 * start, so their cost grows with the list size. Iterators and sublists come from WrappedIterator,
 * ReadOnlyListIterator and SubList, each given this list as its source.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ReadOnlyList implements List, Collection {
    @Override
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    /**
     * Number of elements. Both size and isEmpty read it, so it defines the list's length.
     */
    public abstract int backingSize();

    @Override
    public boolean contains(Object obj) {
        // Scans from the start with MediaUtil.objectsEqual and returns on the first match; an
        // empty list answers false without creating an iterator.
        if (isEmpty()) {
            return false;
        }
        Iterator iterator = iterator();
        do {
            if (!iterator.hasNext()) {
                return false;
            }
        } while (!MediaUtil.objectsEqual(iterator.next(), obj));
        return true;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        MediaUtil.checkParameterNotNull(collection, "elements");
        // An empty argument is contained in any list, even an empty one. Otherwise the first
        // element not found ends the scan with false.
        if (collection.isEmpty()) {
            return true;
        }
        Iterator it = collection.iterator();
        do {
            if (!it.hasNext()) {
                return true;
            }
        } while (contains(it.next()));
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any List may be equal, not only another ReadOnlyList. Sizes are compared first so the
        // pairwise walk can advance both iterators together without running the other past its
        // end.
        if (!(obj instanceof List)) {
            return false;
        }
        Collection collection = (Collection) obj;
        MediaUtil.checkParameterNotNull(collection, "other");
        if (size() != collection.size()) {
            return false;
        }
        Iterator otherIterator = collection.iterator();
        Iterator ownIterator = iterator();
        do {
            if (!ownIterator.hasNext()) {
                return true;
            }
        } while (MediaUtil.objectsEqual(ownIterator.next(), otherIterator.next()));
        return false;
    }

    @Override
    public final int hashCode() {
        Iterator iterator = iterator();
        int hash = 1;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Same formula as the List contract, so equal lists from other implementations hash
            // alike. Example: elements hashing to 2 and 3 give (1×31+2)×31+3 = 1026.
            hash = (hash * 31) + (next != null ? next.hashCode() : 0);
        }
        return hash;
    }

    @Override
    public int indexOf(Object obj) {
        Iterator iterator = iterator();
        int i = 0;
        while (iterator.hasNext()) {
            // Returns the index of the first match, or -1 if there is none.
            if (MediaUtil.objectsEqual(iterator.next(), obj)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return backingSize() == 0;
    }

    @Override
    public Iterator iterator() {
        return new WrappedIterator(0, this);
    }

    @Override
    public int lastIndexOf(Object obj) {
        // Walks backwards from the end; after previous() returns a match, nextIndex() is that
        // element's index. Example: in [a, b, a], searching for a stops at the first step back and
        // returns 2.
        ListIterator listIterator = listIterator(size());
        while (listIterator.hasPrevious()) {
            if (MediaUtil.objectsEqual(listIterator.previous(), obj)) {
                return listIterator.nextIndex();
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return new ReadOnlyListIterator(this, 0);
    }

    @Override
    public final Object remove(int i) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final int size() {
        return backingSize();
    }

    @Override
    public final List subList(int i, int i2) {
        return new SubList(this, i, i2);
    }

    @Override
    public Object[] toArray() {
        return ArrayHelpers.toArray(this);
    }

    @Override
    public final String toString() {
        // Joins the elements between [ and ] with ", " through CollectionText.joinToString, using
        // ElementFormatter for each element.
        return CollectionText.joinToString(this, ", ", "[", "]", new ElementFormatter(0, this), 24);
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final ListIterator listIterator(int i) {
        return new ReadOnlyListIterator(this, i);
    }

    @Override
    public final boolean remove(Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public Object[] toArray(Object[] array) {
        MediaUtil.checkParameterNotNull(array, "array");
        return ArrayHelpers.toArray(this, array);
    }
}
