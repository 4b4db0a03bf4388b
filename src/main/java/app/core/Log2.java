package app.core;

/**
 * {@link AppLogger} under the name some callers use.
 */
public abstract class Log2 extends AppLogger {
}
