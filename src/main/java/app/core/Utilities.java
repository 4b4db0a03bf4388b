package app.core;

/**
 * {@link MediaUtil} under the name some callers use.
 */
public abstract class Utilities extends MediaUtil {
}
