package app.core;

import java.util.List;
import java.util.Set;

/**
 * The shared empty collections under the names some callers use.
 */
public final class DefaultValues {
    public static final Set EMPTY = EmptySets.INSTANCE;
    public static final List EMPTY_LIST = EmptyList.INSTANCE;
    public static final List NONE = EmptyList.INSTANCE;

    private DefaultValues() {
    }
}
