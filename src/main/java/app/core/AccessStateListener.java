package app.core;

/**
 * Told the outcome of an access check.
 */
@FunctionalInterface
public interface AccessStateListener {
    void onAccessState(AccessState state);
}
