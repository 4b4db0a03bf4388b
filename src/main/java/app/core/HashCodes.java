package app.core;

/**
 * Steps of a field-by-field hash code.
 */
public final class HashCodes {
    private HashCodes() {
    }

    /** Adds the string's hash to the running hash, then multiplies by the factor for the next field. */
    public static int addString(String value, int hash, int factor) {
        return (hash + value.hashCode()) * factor;
    }
}
