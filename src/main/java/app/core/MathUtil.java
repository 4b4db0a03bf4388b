package app.core;

/**
 * {@link Preconditions} under the name some callers use.
 */
public abstract class MathUtil extends Preconditions {
}
