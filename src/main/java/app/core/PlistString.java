/*
 * A property-list string that is equal to another by its text.
 */
package app.core;

public final class PlistString extends Value {
    public final String value;

    public PlistString(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        // A null value would throw here and in hashCode, because the constructor does not check
        // for it.
        return (obj instanceof PlistString) && ((PlistString) obj).value.equals(this.value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "String(" + this.value + ")";
    }
}
