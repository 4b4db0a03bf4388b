package app.core;

import java.util.Collections;
import java.util.Set;

/**
 * The set with no elements, shared.
 */
public class EmptySets {
    public static final Set INSTANCE = Collections.emptySet();

    protected EmptySets() {
    }
}
