/*
 * Holds a pair of two SeekPoint values and gives it equality and hashing over both fields, plus a
 * short bracketed text form.
 */
package app.core;

public final class ObjectPair {
    public final SeekPoint first;
    public final SeekPoint second;

    public ObjectPair(SeekPoint seekPoint, SeekPoint seekPoint2) {
        this.first = seekPoint;
        this.second = seekPoint2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The classes must match exactly, and null is never equal.
        if (obj == null || ObjectPair.class != obj.getClass()) {
            return false;
        }
        ObjectPair objectPair = (ObjectPair) obj;
        if (!this.first.equals(objectPair.first) || !this.second.equals(objectPair.second)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Uses first * 31 + second, which hashes the same two fields that equals compares.
        return (this.first.hashCode() * 31) + this.second.hashCode();
    }

    public final String toString() {
        // When both points are equal, only one is printed: p and p give "[p]", while p and q give
        // "[p, q]".
        boolean equals = this.first.equals(this.second);
        SeekPoint seekPoint = this.first;
        StringBuilder sb = new StringBuilder("[");
        sb.append(seekPoint);
        if (!equals) {
            sb.append(", ");
            sb.append(this.second);
        }
        sb.append("]");
        return sb.toString();
    }
}
