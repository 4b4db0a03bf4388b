/*
 * Wraps one boolean as a Value; TRUE and FALSE are shared instances, but equality compares the
 * flag, so separately built instances also match.
 */
package app.core;

public final class BooleanValue extends Value {
    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);
    public final boolean value;

    public BooleanValue(boolean z) {
        this.value = z;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof BooleanValue) && ((BooleanValue) obj).value == this.value;
    }

    public final int hashCode() {
        // These are the same values that Boolean.hashCode returns.
        return this.value ? 1231 : 1237;
    }

    public final String toString() {
        return "Bool(" + this.value + ")";
    }
}
