/*
 * Fills a local SparseIntArray that maps six keys to 1 or 2 inside a static block, then discards
 * it when the block ends. equals returns false for any object that is not a ModeTable. Otherwise
 * equals, hashCode and toString all throw.
 */
package app.core;

import android.util.SparseIntArray;

public final class ModeTable {

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sparseIntArray.put(5, 1);
        sparseIntArray.put(6, 2);
        sparseIntArray.put(7, 2);
        sparseIntArray.put(8, 1);
        sparseIntArray.put(9, 1);
        sparseIntArray.put(10, 1);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ModeTable) {
            ((ModeTable) obj).getClass();
            // Throwing null raises a NullPointerException.
            throw null;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        throw null;
    }

    @Override
    public final String toString() {
        throw null;
    }
}
