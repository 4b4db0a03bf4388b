/*
 * A property-list floating-point value.
 */
package app.core;

public final class PlistReal extends Value {
    public final double value;

    public PlistReal(double value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, which keeps
        // equals consistent with Double.hashCode.
        return (obj instanceof PlistReal) && Double.compare(((PlistReal) obj).value, this.value) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return "Real(" + this.value + ")";
    }
}
