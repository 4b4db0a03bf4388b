/*
 * Abstract Set base whose size() returns whatever subclasses report from count().
 */
package app.core;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedSet extends AbstractSet implements Set {
    public abstract int count();

    @Override
    public final int size() {
        return count();
    }
}
