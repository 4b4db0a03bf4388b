/*
 * Mutable, serializable holder of one long; toString prints just the number.
 */
package app.core;

import java.io.Serializable;

public final class TimeValue implements Serializable {

    /** 보관하는 값. */
    public long value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
