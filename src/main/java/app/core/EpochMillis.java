/*
 * Holds a millisecond time as a Value that equals another only when both times match; its hash and
 * text come from that single long.
 */
package app.core;

/** Value wrapping a time in milliseconds, printed as {@code Date(millis)}. */
public final class EpochMillis extends Value {
    public final long timeMillis;

    public EpochMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof EpochMillis) && ((EpochMillis) other).timeMillis == this.timeMillis;
    }

    @Override
    public int hashCode() {
        long millis = this.timeMillis;
        // Folds the high 32 bits into the low 32, so every bit counts: 2^32 + 1 hashes to 0.
        return (int) (millis ^ (millis >>> 32));
    }

    @Override
    public String toString() {
        return "Date(" + this.timeMillis + ")";
    }
}
