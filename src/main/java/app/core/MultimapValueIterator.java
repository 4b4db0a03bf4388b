/*
 * Walks every value of a MapBackedMultimap by stepping through its key-to-collection entries and
 * through each collection's iterator. Removal deletes through the current value iterator, drops
 * the key's entry once its collection is empty, and decrements the multimap's total size so the
 * count stays in step.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class MultimapValueIterator implements Iterator {

    public final MapBackedMultimap multimap;

    public final Iterator entryIterator;

    public Object currentKey;

    public Collection currentValues;

    public Iterator valueIterator;

    public MultimapValueIterator(MapBackedMultimap multimap) {
        this.multimap = multimap;
        this.entryIterator = multimap.map.entrySet().iterator();
        this.currentKey = null;
        this.currentValues = null;
        // Starting on an empty iterator makes the first next() move to the first map entry.
        this.valueIterator = NoElementIterator.INSTANCE;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        // This relies on every stored collection holding at least one value, which remove keeps
        // true by deleting entries that empty.
        return this.entryIterator.hasNext() || this.valueIterator.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        // Only when the current collection is exhausted does next advance to the next entry,
        // recording its key and collection for remove.
        if (!this.valueIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) this.entryIterator.next();
            this.currentKey = entry.getKey();
            Collection collection = (Collection) entry.getValue();
            this.currentValues = collection;
            this.valueIterator = collection.iterator();
        }
        return this.valueIterator.next();
    }

    @Override // java.util.Iterator
    public final void remove() {
        this.valueIterator.remove();
        Collection collection = this.currentValues;
        Objects.requireNonNull(collection);
        // The entry iterator is still positioned on the current key, so its remove drops exactly
        // that emptied entry.
        if (collection.isEmpty()) {
            this.entryIterator.remove();
        }
        // The total size counts values across all keys, so each removal lowers it by one.
        this.multimap.totalSize--;
    }
}
