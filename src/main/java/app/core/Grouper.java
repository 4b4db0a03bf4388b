package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class Grouper extends Lists {

    private Grouper() {
    }
}
