package app.core;

/**
 * {@link Preconditions} under the name some callers use.
 */
public abstract class Checks extends Preconditions {

    /**
     * Kotlin's check: a false result is an IllegalStateException.
     */
    public static void checkResult(boolean value) {
        if (!value) {
            throw new IllegalStateException("Check failed.");
        }
    }
}
