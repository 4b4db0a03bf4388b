package app.core;

import kotlin.Unit;

/**
 * Kotlin's {@link Unit} under the name some callers use: the value a function returns when it has
 * nothing to return.
 */
public final class VoidResult {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private VoidResult() {
    }
}
