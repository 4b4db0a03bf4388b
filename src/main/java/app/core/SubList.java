/*
 * Gives read-only indexed access to a window of another ReadOnlyList by shifting indexes, with no
 * copying. The constructor checks the bounds against the backing list once, and the size is fixed
 * from then on.
 */
package app.core;

import java.util.RandomAccess;

/** Read-only view of the range {@code [fromIndex, toIndex)} of another list. */
public final class SubList extends ReadOnlyList implements RandomAccess {
    public final ReadOnlyList list;
    public final int offset;
    public final int size;

    public SubList(ReadOnlyList list, int fromIndex, int toIndex) {
        MediaUtil.checkParameterNotNull(list, "list");
        this.list = list;
        this.offset = fromIndex;
        // The range is checked against the backing list's size at construction only; later reads
        // trust offset and size.
        Ranges.checkFromToIndex(fromIndex, toIndex, list.backingSize());
        // For example, fromIndex 2 and toIndex 5 give size 3, and get(0) reads list.get(2).
        this.size = toIndex - fromIndex;
    }

    @Override
    public int backingSize() {
        return this.size;
    }

    @Override
    public Object get(int index) {
        int i = this.size;
        // Checked against this view's size, so indexes at or past toIndex are rejected even when
        // the backing list has elements there.
        if (index >= 0 && index < i) {
            return this.list.get(this.offset + index);
        }
        throw new IndexOutOfBoundsException(Support.concatFields(index, i, "index: ", ", size: "));
    }
}
