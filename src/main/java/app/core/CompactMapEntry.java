/*
 * A map entry view over a CompactMap that keeps its key and a cached slot index. Reads and writes
 * go to the owner's delegate map when one exists. Otherwise they go to the owner's parallel keys
 * and values arrays, after the index is checked again.
 */
package app.core;

import java.util.Map;

public final class CompactMapEntry extends BaseMapEntry {

    public final CompactMap owner;
    public final Object key;
    public int index;

    public CompactMapEntry(CompactMap map, int i) {
        this.owner = map;
        Object absent = CompactMap.ABSENT;
        this.key = map.keys()[i];
        this.index = i;
    }

    /**
     * Keeps the cached index only while it is in range and its slot still holds this key.
     * Otherwise it looks the key up again, which may give -1.
     */
    public final void seekIndex() {
        int i = this.index;
        Object obj = this.key;
        CompactMap map = this.owner;
        if (i != -1 && i < map.size()) {
            Object key2 = map.keys()[this.index];
            if (Ac3Util.equal(obj, key2)) {
                return;
            }
        }
        Object obj2 = CompactMap.ABSENT;
        this.index = map.indexOf(obj);
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        Map b = this.owner.delegateOrNull();
        // Once the owner has a delegate map, the arrays are never consulted.
        if (b != null) {
            return b.get(this.key);
        }
        seekIndex();
        int i = this.index;
        // After seeking, -1 means the key is no longer present, so the entry reads as null.
        if (i == -1) {
            return null;
        }
        return this.owner.values()[i];
    }

    @Override
    public final Object setValue(Object obj) {
        CompactMap map = this.owner;
        Map b = map.delegateOrNull();
        if (b != null) {
            return b.put(this.key, obj);
        }
        seekIndex();
        int i = this.index;
        // If the key has gone, setting a value inserts it again through put and reports no
        // previous value.
        if (i == -1) {
            map.put(this.key, obj);
            return null;
        }
        Object obj2 = map.values()[i];
        map.values()[this.index] = obj;
        return obj2;
    }
}
