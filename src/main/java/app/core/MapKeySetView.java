/*
 * A live Set view over the keys of an IndexedArrayMap. Lookups, removals and clear act directly on
 * the backing map, while add and addAll always throw UnsupportedOperationException. Iteration uses
 * a KeyIterator starting at index 0. size, hashCode and toArray read keys by index.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MapKeySetView implements Set {
    public final IndexedArrayMap map;

    public MapKeySetView(IndexedArrayMap map) {
        this.map = map;
    }

    @Override
    public boolean add(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public boolean contains(Object element) {
        return this.map.containsKey(element);
    }

    @Override
    public boolean containsAll(Collection elements) {
        IndexedArrayMap map = this.map;
        map.getClass();
        // Stops at the first element that is not a key of the map; an empty collection returns
        // true.
        boolean allContained = true;
        Iterator<?> iterator = elements.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            } else if (!map.containsKey(iterator.next())) {
                allContained = false;
                break;
            }
        }
        return allContained;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Set) {
            Set set = (Set) other;
            // Equal when the sizes match and every element of the other set is a key here. A
            // NullPointerException or ClassCastException during the check counts as not equal.
            try {
                return size() == set.size() && containsAll(set);
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        IndexedArrayMap map = this.map;
        // Sums the key hashes with null counted as 0, the formula the Set contract requires; keys
        // "a" and "b" give 97 + 98 = 195.
        int h = 0;
        int i = map.size - 1;
        if (i >= 0) {
            while (true) {
                int i2 = i;
                i--;
                Object keyAt = map.keyAt(i2);
                int keyHash = keyAt == null ? 0 : keyAt.hashCode();
                h += keyHash;
                if (i < 0) {
                    break;
                }
            }
        }
        return h;
    }

    @Override
    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return new KeyIterator(this.map, 0);
    }

    @Override
    public boolean remove(Object element) {
        IndexedArrayMap map = this.map;
        // Finds the index first; a missing key returns false and leaves the map untouched.
        int index = map.indexOf(element);
        if (index < 0) {
            return false;
        }
        map.removeAt(index);
        return true;
    }

    @Override
    public boolean removeAll(Collection elements) {
        IndexedArrayMap map = this.map;
        // Returns true when at least one key was removed, judged by the change in size, so
        // elements that are missing or repeated do no harm.
        int start = map.size;
        for (Object e : elements) {
            map.remove(e);
        }
        return start != map.size;
    }

    @Override
    public boolean retainAll(Collection elements) {
        IndexedArrayMap map = this.map;
        int start = map.size;
        // Walks from the highest index down to 0. Each removeAt is at the index just checked, and
        // every index still to check is lower.
        int i = start - 1;
        if (i >= 0) {
            while (true) {
                int index = i;
                i--;
                if (!elements.contains(map.keyAt(index))) {
                    map.removeAt(index);
                }
                if (i < 0) {
                    break;
                }
            }
        }
        boolean z = start != map.size;
        return z;
    }

    @Override
    public int size() {
        return this.map.size;
    }

    @Override
    public Object[] toArray() {
        IndexedArrayMap map = this.map;
        int size = map.size;
        Object[] objArr = new Object[size];
        for (int i = 0; i < size; i++) {
            objArr[i] = map.keyAt(i);
        }
        return objArr;
    }

    @Override
    public Object[] toArray(Object[] array) {
        // Delegates to the map's copyColumn with 0, the same index the iterator starts KeyIterator
        // with.
        return this.map.copyColumn(0, array);
    }
}
