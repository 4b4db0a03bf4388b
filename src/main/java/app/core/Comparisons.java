package app.core;

import kotlin.comparisons.ComparisonsKt;

/**
 * Kotlin's comparisons (kotlin.comparisons) as static methods.
 */
public final class Comparisons {

    private Comparisons() {
    }

    /**
     * Compares two values; null comes before any value.
     */
    public static int compareValues(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
