/*
 * A stateless Signal2 whose instances all compare equal; the constant hash keeps hashCode
 * consistent with that, and STOP is the shared instance.
 */
package app.core;

public final class StopSignal implements Signal2 {
    public static final StopSignal STOP = new StopSignal();

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof StopSignal;
    }

    public final int hashCode() {
        return -1004670793;
    }

    public final String toString() {
        return "Stop";
    }
}
