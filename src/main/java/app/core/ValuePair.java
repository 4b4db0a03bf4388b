package app.core;

import java.io.Serializable;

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
}
