/*
 * Wraps a long as a value of the property-list model, compared and hashed by that number alone.
 */
package app.core;

/** An integer value of the property-list model. */
public final class CounterEntry extends Value {
    public final long value;

    public CounterEntry(long value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal only to another CounterEntry holding the same number; another Value subtype with
        // that number is not equal.
        return (obj instanceof CounterEntry) && ((CounterEntry) obj).value == this.value;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return "Int(" + this.value + ")";
    }
}
