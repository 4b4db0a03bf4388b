/*
 * Holds a fixed-length array of byte-array slots, all null at first, and a mutable count.
 */
package app.core;

public final class ByteBlockBuffer {
    public final int capacity;
    public final byte[][] blocks;
    public int count;

    public ByteBlockBuffer(final int capacity) {
        this.capacity = capacity;
        this.blocks = new byte[capacity][];
    }
}
