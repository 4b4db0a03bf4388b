/*
 * A CastEvent value holding a number of seconds; equality compares only that number and the hash
 * is the number itself, so equal leases always hash alike.
 */
package app.core;

public final class RoomLease implements CastEvent {
    public final int seconds;

    public RoomLease(int seconds) {
        this.seconds = seconds;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RoomLease) {
            return this.seconds == ((RoomLease) obj).seconds;
        }
        return false;
    }

    public final int hashCode() {
        return this.seconds;
    }

    public final String toString() {
        return "RoomLease(seconds=" + this.seconds + ")";
    }
}
