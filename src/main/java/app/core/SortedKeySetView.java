/*
 * Presents the keys of a sorted map as a SortedSet tied to a GroupedMap. Ordering queries go to
 * the backing SortedMap. Each range view wraps the matching sub-map in a new view with the same
 * owner, so ranges stay backed by the original map.
 */
package app.core;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.SortedSet;

public class SortedKeySetView extends AbstractMultimapView implements SortedSet<Object> {

    public final GroupedMap multimap;

    public SortedKeySetView(GroupedMap owner, SortedMap sortedMap) {
        super(owner, sortedMap);
        this.multimap = owner;
    }

    /**
     * The cast relies on the base class holding the SortedMap passed to the constructor.
     */
    public SortedMap backingMap() {
        return (SortedMap) backing;
    }

    @Override // java.util.SortedSet
    public final Comparator<Object> comparator() {
        return backingMap().comparator();
    }

    @Override // java.util.SortedSet
    public final Object first() {
        // firstKey and lastKey throw NoSuchElementException when the map is empty.
        return backingMap().firstKey();
    }

    @Override // java.util.SortedSet
    public SortedSet<Object> headSet(Object obj) {
        SortedMap headMap = backingMap().headMap(obj);
        return new SortedKeySetView(multimap, headMap);
    }

    @Override // java.util.SortedSet
    public final Object last() {
        return backingMap().lastKey();
    }

    @Override // java.util.SortedSet
    public SortedSet<Object> subSet(Object obj, Object obj2) {
        SortedMap subMap = backingMap().subMap(obj, obj2);
        return new SortedKeySetView(multimap, subMap);
    }

    @Override // java.util.SortedSet
    public SortedSet<Object> tailSet(Object obj) {
        SortedMap tailMap = backingMap().tailMap(obj);
        return new SortedKeySetView(multimap, tailMap);
    }
}
