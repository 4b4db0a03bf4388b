/*
 * Holds fixed width and height, a listener and state that start null until assigned, and five
 * integer-keyed SparseArray maps created empty at construction.
 */
package app.core;

import android.util.SparseArray;

public final class SparseStateStore {
    public StoreListener listener;
    public StoreState state;
    public final int width;
    public final int height;
    public final SparseArray listeners;
    public final SparseArray pending;
    public final SparseArray active;
    public final SparseArray cache;
    public final SparseArray pointers;

    public SparseStateStore(int width, int height) {
        this.width = width;
        this.height = height;
        this.listeners = new SparseArray();
        this.pending = new SparseArray();
        this.active = new SparseArray();
        this.cache = new SparseArray();
        this.pointers = new SparseArray();
    }
}
