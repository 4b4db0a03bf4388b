/*
 * One shared null value, and the private constructor keeps INSTANCE the only one.
 */
package app.core;

public final class PlistNull extends Value {
    public static final PlistNull INSTANCE = new PlistNull();

    private PlistNull() {
    }

    @Override
    public final String toString() {
        return "Null";
    }
}
