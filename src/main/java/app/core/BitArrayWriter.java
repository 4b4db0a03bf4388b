/*
 * Appends integers bit by bit, highest position first, to a growing BitSet; length counts the bits
 * written so far and is the next index to set.
 */
package app.core;

import java.util.BitSet;

public final class BitArrayWriter implements Cloneable {
    public BitSet bits = new BitSet();

    public int length = 0;

    @Override
    public final BitArrayWriter clone() {
        try {
            BitArrayWriter boxed = (BitArrayWriter) super.clone();
            boxed.bits = (BitSet) boxed.bits.clone();
            return boxed;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final void writeBits(int value, int width) {
        int bits = width;
        // width must be 0 to 31, and value must fit in it: writeBits(5, 3) passes because 5 >>> 3
        // is 0, while writeBits(8, 3) and any negative value fail.
        if (bits < 0 || bits > 31 || (value >>> bits) != 0) {
            throw new IllegalArgumentException("Value out of range");
        } else if (Integer.MAX_VALUE - this.length < bits) {
            throw new IllegalStateException("Maximum length reached");
        } else {
            for (int i = bits - 1; i >= 0; i--) {
                this.bits.set(this.length, Bits.bitAt(value, i));
                this.length++;
            }
        }
    }
}
