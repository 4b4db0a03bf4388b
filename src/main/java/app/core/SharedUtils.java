package app.core;

/**
 * Kotlin's exception helpers as static methods.
 */
public final class SharedUtils {

    private SharedUtils() {
    }

    /**
     * Records exception as suppressed by throwable, unless it is the same throwable.
     */
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        if (throwable != exception) {
            throwable.addSuppressed(exception);
        }
    }
}
