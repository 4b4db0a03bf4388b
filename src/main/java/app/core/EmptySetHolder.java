package app.core;

/**
 * {@link EmptySets} under the name some callers use.
 */
public final class EmptySetHolder extends EmptySets {

    private EmptySetHolder() {
    }
}
