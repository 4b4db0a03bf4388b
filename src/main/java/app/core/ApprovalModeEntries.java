package app.core;

import java.util.RandomAccess;

/**
 * The read-only list of ApprovalMode's constants, in declaration order.
 */
public final class ApprovalModeEntries extends ReadOnlyList implements RandomAccess {
    public final ApprovalMode[] values;

    public ApprovalModeEntries(ApprovalMode[] values) {
        this.values = values;
    }

    @Override
    public int backingSize() {
        return this.values.length;
    }

    @Override
    public Object get(int index) {
        return this.values[index];
    }
}
