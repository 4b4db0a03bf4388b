/*
 * A property-list array over a list of values. Equality and hash follow the list's own, so two
 * arrays match when their elements are equal in the same order.
 */
package app.core;

import java.util.List;

public final class PlistArray extends Value {
    public final List<Value> values;

    public PlistArray(List<Value> values) {
        this.values = values;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof PlistArray) && ((PlistArray) obj).values.equals(this.values);
    }

    @Override
    public final int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "Array(" + this.values + ")";
    }
}
