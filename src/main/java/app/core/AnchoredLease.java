/*
 * Value object in which equals and hashCode cover both the lease and the timestamp. Two anchors of
 * the same lease taken at different times are therefore unequal.
 */
package app.core;

/**
 * {@link LicenseInfo}와 검증 시점의 elapsedRealtime 값을 함께 보관한다.
 */
public final class AnchoredLease {
    public final LicenseInfo lease;
    public final long elapsedRealtimeAtVerification;

    /**
     * The timestamp comes first and the lease second, the reverse of the field order.
     */
    public AnchoredLease(long elapsedRealtimeAtVerification, LicenseInfo lease) {
        this.lease = lease;
        this.elapsedRealtimeAtVerification = elapsedRealtimeAtVerification;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AnchoredLease)) {
            return false;
        }
        AnchoredLease that = (AnchoredLease) object;
        LicenseInfo otherLease = that.lease;
        if (!MediaUtil.objectsEqual(this.lease, otherLease)) {
            return false;
        }
        return this.elapsedRealtimeAtVerification == that.elapsedRealtimeAtVerification;
    }

    @Override
    public int hashCode() {
        // A null lease makes hashCode throw, because hashCode is called on it directly.
        int hash = this.lease.hashCode() * 31;
        long bits = this.elapsedRealtimeAtVerification;
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, the same way
        // Long.hashCode does.
        return hash + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "AnchoredLease(lease=" + this.lease + ", elapsedRealtimeAtVerification=" + this.elapsedRealtimeAtVerification + ")";
    }
}
