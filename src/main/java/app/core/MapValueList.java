/*
 * A live List view of the values a Multimap keeps under one key. Writes go to the backing
 * collection and keep the map's totalSize and its backing-map entry in step. The entry is put when
 * the collection goes from empty to non-empty and removed when it becomes empty again. Reads first
 * call refreshCollection, which lets an empty root view adopt the map's current collection.
 * Sublist views chain to a root parent, forward these updates to it, and detect a replaced parent
 * collection with ConcurrentModificationException.
 */
package app.core;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public class MapValueList extends AbstractCollection implements List {
    /**
     * Snapshot of the parent's collection at creation; refreshCollection compares against it to
     * notice the parent switching collections.
     */
    public final Collection ancestorCollection;
    /**
     * Not final because refreshCollection may swap in the collection the map currently holds for
     * this key.
     */
    public Collection collection;
    public final Object key;
    public final Multimap map;
    public final MapValueList parent;
    /**
     * Same Multimap as map; the index-based methods update totalSize through it.
     */
    public final Multimap rootMap;

    public MapValueList(Multimap multimap, Object key, List list, MapValueList parent) {
        this.map = multimap;
        this.rootMap = multimap;
        this.key = key;
        this.collection = list;
        this.parent = parent;
        this.ancestorCollection = parent == null ? null : parent.collection;
    }

    /**
     * Only the root view writes to the backing map; sublists forward up the chain. This is needed
     * after the first add because removeIfEmpty drops empty entries.
     */
    public final void updateMapEntry() {
        MapValueList mapValueList = this.parent;
        if (mapValueList != null) {
            mapValueList.updateMapEntry();
        } else {
            this.map.backingMap.put(this.key, this.collection);
        }
    }

    @Override
    public final boolean add(Object obj) {
        refreshCollection();
        // Captured before adding, so the entry is re-registered only on the empty-to-non-empty
        // transition.
        boolean wasEmpty = this.collection.isEmpty();
        boolean added = this.collection.add(obj);
        if (added) {
            this.map.totalSize++;
            if (wasEmpty) {
                updateMapEntry();
            }
        }
        return added;
    }

    @Override
    public final boolean addAll(Collection collection) {
        // Empty input returns false without touching the counter. size() refreshes the collection
        // first, so oldSize reflects the map's current values.
        if (collection.isEmpty()) {
            return false;
        }
        int oldSize = size();
        boolean changed = this.collection.addAll(collection);
        if (changed) {
            // The counter moves by the actual growth; for example, size 2 becoming 5 adds 3.
            this.map.totalSize += this.collection.size() - oldSize;
            if (oldSize == 0) {
                updateMapEntry();
            }
        }
        return changed;
    }

    /**
     * A sublist refreshes its ancestors, then throws if its parent's collection is no longer the
     * one it was built on. An empty root adopts the map's current collection for the key, if there
     * is one, so values added through another view become visible.
     */
    public final void refreshCollection() {
        MapValueList mapValueList = this.parent;
        if (mapValueList != null) {
            mapValueList.refreshCollection();
            if (this.parent.collection != this.ancestorCollection) {
                throw new ConcurrentModificationException();
            }
        } else if (this.collection.isEmpty()) {
            Collection collection = (Collection) this.map.backingMap.get(this.key);
            if (collection != null) {
                this.collection = collection;
            }
        }
    }

    /**
     * Root only: once the collection is empty the key's entry leaves the backing map, and sublists
     * forward up the chain.
     */
    public final void removeIfEmpty() {
        MapValueList mapValueList = this.parent;
        if (mapValueList != null) {
            mapValueList.removeIfEmpty();
        } else if (this.collection.isEmpty()) {
            this.map.backingMap.remove(this.key);
        }
    }

    @Override
    public final void clear() {
        // The size is taken before clearing, so totalSize drops by exactly the removed count.
        int oldSize = size();
        if (oldSize == 0) {
            return;
        }
        this.collection.clear();
        this.map.totalSize -= oldSize;
        removeIfEmpty();
    }

    @Override
    public final boolean contains(Object obj) {
        refreshCollection();
        return this.collection.contains(obj);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        refreshCollection();
        return this.collection.containsAll(collection);
    }

    @Override
    public final boolean equals(Object obj) {
        // After the identity shortcut, equality is the backing collection's, so the view equals
        // any list with the same elements.
        if (obj == this) {
            return true;
        }
        refreshCollection();
        return this.collection.equals(obj);
    }

    @Override
    public final Object get(int index) {
        refreshCollection();
        return ((List) this.collection).get(index);
    }

    @Override
    public final int hashCode() {
        refreshCollection();
        return this.collection.hashCode();
    }

    @Override
    public final int indexOf(Object obj) {
        refreshCollection();
        return ((List) this.collection).indexOf(obj);
    }

    @Override
    public final Iterator iterator() {
        refreshCollection();
        return new MapValueListIterator(this);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        refreshCollection();
        return ((List) this.collection).lastIndexOf(obj);
    }

    @Override
    public final ListIterator listIterator() {
        refreshCollection();
        return new MapValueListIterator(this);
    }

    @Override
    public final boolean remove(Object obj) {
        refreshCollection();
        boolean removed = this.collection.remove(obj);
        if (removed) {
            this.map.totalSize--;
            removeIfEmpty();
        }
        return removed;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        if (collection.isEmpty()) {
            return false;
        }
        int oldSize = size();
        boolean changed = this.collection.removeAll(collection);
        if (changed) {
            // The delta is negative here; for example, 5 shrinking to 3 subtracts 2.
            this.map.totalSize += this.collection.size() - oldSize;
            removeIfEmpty();
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        // A null argument fails before anything changes. An empty argument retains nothing, which
        // clears the view and removes the key's entry.
        collection.getClass();
        int oldSize = size();
        boolean changed = this.collection.retainAll(collection);
        if (changed) {
            this.map.totalSize += this.collection.size() - oldSize;
            removeIfEmpty();
        }
        return changed;
    }

    @Override
    public final Object set(int index, Object obj) {
        refreshCollection();
        return ((List) this.collection).set(index, obj);
    }

    @Override
    public final int size() {
        refreshCollection();
        return this.collection.size();
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        refreshCollection();
        // The new view's parent is this view's parent, or this view if it is the root, so nested
        // sublists all hang off the root. The RandomAccess variant is chosen when the backing
        // subList supports it.
        List list = ((List) this.collection).subList(fromIndex, toIndex);
        MapValueList mapValueList = this.parent;
        if (mapValueList == null) {
            mapValueList = this;
        }
        Multimap multimap = this.rootMap;
        boolean randomAccess = list instanceof RandomAccess;
        Object key = this.key;
        return randomAccess
                ? new RandomAccessMapValueList(multimap, key, list, mapValueList)
                : new MapValueList(multimap, key, list, mapValueList);
    }

    @Override
    public final String toString() {
        refreshCollection();
        return this.collection.toString();
    }

    @Override
    public final ListIterator listIterator(int index) {
        refreshCollection();
        return new MapValueListIterator(this, index);
    }

    @Override
    public final Object remove(int index) {
        refreshCollection();
        // List.remove(int) either removes one element or throws, so the counter drops by one
        // unconditionally.
        Object removed = ((List) this.collection).remove(index);
        this.rootMap.totalSize--;
        removeIfEmpty();
        return removed;
    }

    @Override
    public final void add(int index, Object obj) {
        refreshCollection();
        boolean wasEmpty = this.collection.isEmpty();
        ((List) this.collection).add(index, obj);
        this.rootMap.totalSize++;
        if (wasEmpty) {
            updateMapEntry();
        }
    }

    @Override
    public final boolean addAll(int index, Collection collection) {
        if (collection.isEmpty()) {
            return false;
        }
        int oldSize = size();
        boolean changed = ((List) this.collection).addAll(index, collection);
        if (changed) {
            this.rootMap.totalSize += this.collection.size() - oldSize;
            if (oldSize == 0) {
                updateMapEntry();
            }
        }
        return changed;
    }
}
