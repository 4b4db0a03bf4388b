/*
 * Presents the values of one of three backing containers as one Collection, with kind choosing the
 * backing: 0 a Multimap's per-key collections, 1 a CompactMap, any other value an EntryMap. Each
 * method switches on kind and either calls the backing container or falls back to
 * AbstractCollection behavior built on iterator() and size(). For kind 2, removals first try the
 * inherited iterator-based versions and, if the iterator rejects removal, remove the matching
 * entries from the map by key.
 */
package app.core;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Every method casts delegate according to kind, so a delegate that does not match its kind fails
 * with ClassCastException on first use.
 */
public final class CollectionView extends AbstractCollection {
    public final int kind;
    public final Object delegate;

    /**
     * Kinds other than 0 and 1 are cast as EntryMap in clear, iterator and size, but only kind 2
     * gets the EntryMap-specific contains, isEmpty and removal paths.
     */
    public CollectionView(Serializable serializable, int n) {
        this.kind = n;
        this.delegate = serializable;
    }

    public CollectionView(EntryMap map) {
        this.kind = 2;
        this.delegate = map;
    }

    @Override
    public final void clear() {
        switch (this.kind) {
            default: {
                ((EntryMap) this.delegate).clear();
                break;
            }
            case 1: {
                ((CompactMap) this.delegate).clear();
                break;
            }
            case 0: {
                ((Multimap) this.delegate).clearAll();
            }
        }
    }

    @Override
    public boolean contains(Object object) {
        switch (this.kind) {
            case 0: {
                // Checks each key's value collection in turn and stops at the first that holds the
                // object; an empty multimap returns false.
                for (Object values : ((Multimap) this.delegate).backingMap().values()) {
                    if (((Collection) values).contains(object)) {
                        return true;
                    }
                }
                return false;
            }
            case 2: {
                return ((EntryMap) this.delegate).containsValue(object);
            }
            default: {
                // The inherited contains walks iterator() and compares each element, a full pass
                // over all values in the worst case.
                return super.contains(object);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        switch (this.kind) {
            case 2: {
                return ((EntryMap) this.delegate).isEmpty();
            }
            default: {
                // The inherited isEmpty tests size() == 0, so kinds 0 and 1 depend on the size
                // switch below.
                return super.isEmpty();
            }
        }
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0: {
                return new MultimapValueIterator((Multimap) this.delegate);
            }
            case 1: {
                CompactMap map = (CompactMap) this.delegate;
                // When delegateOrNull returns a Map, that map's values iterator is used directly;
                // otherwise CompactMapIterator walks the CompactMap itself.
                Map delegateMap = map.delegateOrNull();
                if (delegateMap != null) {
                    return delegateMap.values().iterator();
                }
                return new CompactMapIterator(map, 2);
            }
            default: {
                Iterator iterator = ((EntryMap) this.delegate).entrySet().iterator();
                return new MapValueIterator(iterator);
            }
        }
    }

    @Override
    public boolean remove(Object object) {
        switch (this.kind) {
            case 2: {
                boolean bl;
                try {
                    // The inherited remove walks iterator() and calls Iterator.remove on the first
                    // equal element, which throws UnsupportedOperationException if the iterator
                    // cannot remove.
                    bl = super.remove(object);
                } catch (UnsupportedOperationException unsupportedOperationException) {
                    // Fallback removes only the first entry whose value matches under
                    // Ac3Util.equal, by its key; with duplicate values the others stay, and no
                    // match returns false.
                    EntryMap map = (EntryMap) this.delegate;
                    Iterator iterator = map.entrySet().iterator();
                    Map.Entry entry;
                    do {
                        if (!iterator.hasNext()) {
                            return false;
                        }
                        entry = (Map.Entry) iterator.next();
                    } while (!Ac3Util.equal(object, entry.getValue()));
                    map.remove(entry.getKey());
                    bl = true;
                }
                return bl;
            }
            default: {
                return super.remove(object);
            }
        }
    }

    @Override
    public boolean removeAll(Collection collection) {
        switch (this.kind) {
            case 2: {
                boolean bl;
                try {
                    // getClass() throws NullPointerException for a null collection before either
                    // path runs, and that exception is not caught.
                    collection.getClass();
                    bl = super.removeAll(collection);
                } catch (UnsupportedOperationException unsupportedOperationException) {
                    // Keys are collected first and removed afterwards through keySet, so the entry
                    // iterator is not changed while it is being walked; e.g. {a:1, b:2, c:1} with
                    // collection [1] removes a and c.
                    HashSet hashSet = new HashSet();
                    EntryMap map = (EntryMap) this.delegate;
                    Iterator iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (!collection.contains(entry.getValue())) continue;
                        hashSet.add(entry.getKey());
                    }
                    bl = map.keySet().removeAll(hashSet);
                }
                return bl;
            }
            default: {
                return super.removeAll(collection);
            }
        }
    }

    @Override
    public boolean retainAll(Collection collection) {
        switch (this.kind) {
            case 2: {
                boolean bl;
                try {
                    collection.getClass();
                    bl = super.retainAll(collection);
                } catch (UnsupportedOperationException unsupportedOperationException) {
                    // Keeps only keys whose value is in collection; e.g. {a:1, b:2} retaining [1]
                    // leaves a and returns true because b was removed.
                    HashSet hashSet = new HashSet();
                    EntryMap map = (EntryMap) this.delegate;
                    Iterator iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (!collection.contains(entry.getValue())) continue;
                        hashSet.add(entry.getKey());
                    }
                    bl = map.keySet().retainAll(hashSet);
                }
                return bl;
            }
            default: {
                return super.retainAll(collection);
            }
        }
    }

    @Override
    public final int size() {
        switch (this.kind) {
            case 0: {
                // A Multimap reports its stored totalSize field rather than summing its value
                // collections.
                return ((Multimap) this.delegate).totalSize;
            }
            case 1: {
                return ((CompactMap) this.delegate).size();
            }
            default: {
                return ((EntryMap) this.delegate).entries.size();
            }
        }
    }
}
