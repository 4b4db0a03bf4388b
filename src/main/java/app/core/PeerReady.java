/*
 * Cast event carrying an epoch number; two instances are equal exactly when their epochs match.
 */
package app.core;

public final class PeerReady implements CastEvent {
    public final long epoch;

    public PeerReady(long epoch) {
        this.epoch = epoch;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PeerReady)) return false;
        PeerReady that = (PeerReady) obj;
        return this.epoch == that.epoch;
    }

    @Override
    public int hashCode() {
        long v = epoch;
        // Folds the high and low halves of the long together, as Long.hashCode does: epoch 2^32
        // hashes to 1.
        return (int) (v ^ (v >>> 32));
    }

    @Override
    public String toString() {
        return "PeerReady(epoch=" + epoch + ")";
    }
}
