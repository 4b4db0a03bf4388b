package app.core;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The toArray of a collection that has none of its own (Kotlin's CollectionToArray).
 */
public final class ArrayHelpers {

    private ArrayHelpers() {
    }

    public static Object[] toArray(Collection collection) {
        return new ArrayList(collection).toArray();
    }

    /**
     * The elements in array when they fit, with null after the last; otherwise in a new array of
     * the same component type.
     */
    public static Object[] toArray(Collection collection, Object[] array) {
        return new ArrayList(collection).toArray(array);
    }
}
