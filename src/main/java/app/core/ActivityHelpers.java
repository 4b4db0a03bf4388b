package app.core;

import java.util.Set;

/**
 * {@link Lists} under the name some callers use, with the further names they call.
 */
public final class ActivityHelpers extends Lists {

    private ActivityHelpers() {
    }

    public static Set toSet(Object[] elements) {
        return setOf(elements);
    }
}
