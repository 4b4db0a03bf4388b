package app.core;

/**
 * A {@link Task2} under the name some callers use.
 */
public interface Action extends Task2 {
}
