/*
 * Compares pairs by value: two pairs are equal when both elements are equal, nulls included.
 * hashCode mixes the same two elements, so equal pairs hash alike.
 */
package app.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together, such as a name and its value.
 */
public class ValuePair implements Serializable {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ValuePair && Objects.equals(first, ((ValuePair) other).first) && Objects.equals(second, ((ValuePair) other).second);
    }

    @Override
    public int hashCode() {
        // A null element hashes as 0, so (null, null) hashes to 0.
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }
}
