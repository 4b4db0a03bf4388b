package app.core;

/**
 * {@link MediaUtil}'s checks under the name some callers use.
 */
public abstract class Intrinsics extends MediaUtil {
}
