/*
 * Immutable value of three BigIntegers compared field by field; the marker argument of the
 * constructor is not stored.
 */
package app.core;

import java.math.BigInteger;

public final class BigTriplet {
    public final BigInteger first;
    public final BigInteger second;
    public final BigInteger third;

    public BigTriplet(BigInteger first, BigInteger second, BigInteger third, BigTripletMarker marker) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // The instanceof test also returns false for null.
        if (!(obj instanceof BigTriplet)) {
            return false;
        }
        BigTriplet other = (BigTriplet) obj;
        if (!other.first.equals(this.first) || !other.second.equals(this.second) || !other.third.equals(this.third)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // XORs the three field hashes, so equal triplets hash equally; the order of fields does
        // not matter, so (a, b, c) and (b, a, c) share a hash.
        return this.third.hashCode() ^ (this.first.hashCode() ^ this.second.hashCode());
    }
}
