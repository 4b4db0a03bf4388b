/*
 * Iterates one of four sources chosen by kind and rejects remove, so every iterator it makes is
 * read-only. The list and array kinds keep the next index in position. The wrapped-iterator kind
 * instead uses position as a countdown of leading elements to discard before the first element is
 * handed out.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator implements Iterator {
    // 0: read-only list, 1: byte array, 2: object array, other: iterator that first skips "position" elements
    public final int kind;
    public final Object source;
    public int position;

    public ArrayIterator(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.position < ((ReadOnlyList) this.source).backingSize();
            case 1:
                return this.position < ((byte[]) this.source).length;
            case 2:
                return this.position < ((Object[]) this.source).length;
            default:
                // The skip runs lazily on the first hasNext or next call and counts position down
                // to zero, so it happens once; if the source runs out mid-skip, the loop stops and
                // hasNext reports false.
                while (this.position > 0) {
                    Iterator it = (Iterator) this.source;
                    if (!it.hasNext()) {
                        break;
                    }
                    it.next();
                    this.position--;
                }
                return ((Iterator) this.source).hasNext();
        }
    }

    @Override // java.util.Iterator
    public final Object next() {
        switch (this.kind) {
            case 0:
                // Checking hasNext first makes an exhausted list throw NoSuchElementException
                // before get is ever called.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int index = this.position;
                this.position = index + 1;
                return ((ReadOnlyList) this.source).get(index);
            case 1:
                try {
                    byte[] bytes = (byte[]) this.source;
                    // position advances before the read; when the read fails, the catch steps it
                    // back, so position stays at the array length and later calls fail the same
                    // way.
                    int byteIndex = this.position;
                    this.position = byteIndex + 1;
                    // Byte.valueOf boxes the element, so callers receive Byte objects.
                    return Byte.valueOf(bytes[byteIndex]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.position--;
                    throw new NoSuchElementException(e.getMessage());
                }
            case 2:
                try {
                    Object[] array = (Object[]) this.source;
                    int arrayIndex = this.position;
                    this.position = arrayIndex + 1;
                    return array[arrayIndex];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.position--;
                    throw new NoSuchElementException(e.getMessage());
                }
            default:
                while (this.position > 0) {
                    Iterator it = (Iterator) this.source;
                    if (!it.hasNext()) {
                        break;
                    }
                    it.next();
                    this.position--;
                }
                // Example: with a skip of 2 over a, b, c, the first next discards a and b and
                // returns c.
                return ((Iterator) this.source).next();
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public ArrayIterator(Object[] array) {
        this.kind = 2;
        // A null array is rejected before it is stored.
        MediaUtil.checkParameterNotNull(array, "array");
        this.source = array;
    }

    public ArrayIterator(IteratorSource iterableWithIndex) {
        this.kind = 3;
        this.source = iterableWithIndex.items.iterator();
        // Starting position at skipCount makes the default branches discard that many elements of
        // items before returning any.
        this.position = iterableWithIndex.skipCount;
    }
}
