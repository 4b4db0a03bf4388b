/*
 * A singleton LoadResult marking a load that timed out. Equality is by type, so every
 * TimeoutResult equals INSTANCE.
 */
package app.core;

public final class TimeoutResult implements LoadResult {

    public static final TimeoutResult INSTANCE = new TimeoutResult();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof TimeoutResult;
    }

    @Override
    public final int hashCode() {
        // A fixed hash fits the type-based equals.
        return -433168902;
    }

    @Override
    public final String toString() {
        return "TimedOut";
    }
}
