package app.core;

/**
 * A {@link BooleanBox} under the name some callers use.
 */
public final class DialogFlag extends BooleanBox {
}
