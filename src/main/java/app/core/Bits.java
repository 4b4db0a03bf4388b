package app.core;

/**
 * Bit access on ints.
 */
public final class Bits {
    private Bits() {
    }

    /** Whether bit index (0 is the lowest) of value is set. */
    public static boolean bitAt(int value, int index) {
        return ((value >>> index) & 1) != 0;
    }
}
