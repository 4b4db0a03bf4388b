package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class ArrayLists extends Lists {

    private ArrayLists() {
    }
}
