package app.core;

import java.util.RandomAccess;

/**
 * The read-only list of an enum's constants, in declaration order.
 */
public class EnumEntryList extends ReadOnlyList implements RandomAccess {
    public final Object[] values;

    public EnumEntryList(Object[] values) {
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
