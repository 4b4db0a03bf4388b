/*
 * A cast event carrying one Generational payload; two signals are equal when their payloads are,
 * and the hash and text come from that payload.
 */
package app.core;

public final class Signal implements CastEvent {
    public final Generational payload;

    public Signal(Generational generational) {
        this.payload = generational;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Signal)) {
            return false;
        }
        return MediaUtil.objectsEqual(this.payload, ((Signal) obj).payload);
    }

    public final int hashCode() {
        return this.payload.hashCode();
    }

    public final String toString() {
        return "Signal(payload=" + this.payload + ")";
    }
}
