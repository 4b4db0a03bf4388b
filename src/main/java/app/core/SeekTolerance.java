/*
 * Holds a non-negative window, before and after a target time in microseconds, and resolves a seek
 * to a candidate inside that window. NONE is the zero-width window, for which resolve returns the
 * position unchanged.
 */
package app.core;

public final class SeekTolerance {
    public static final SeekTolerance NONE;
    public final long beforeUs;
    public final long afterUs;

    static {
        SeekTolerance none = new SeekTolerance(0L, 0L);
        new SeekTolerance(Long.MAX_VALUE, Long.MAX_VALUE);
        new SeekTolerance(Long.MAX_VALUE, 0L);
        new SeekTolerance(0L, Long.MAX_VALUE);
        NONE = none;
    }

    public SeekTolerance(long beforeUs, long afterUs) {
        Checks.checkArgument(beforeUs >= 0L);
        Checks.checkArgument(afterUs >= 0L);
        this.beforeUs = beforeUs;
        this.afterUs = afterUs;
    }

    /**
     * Picks the candidate inside the tolerance window closest to {@code positionUs},
     * or the window's lower bound when neither candidate fits.
     */
    public final long resolve(long positionUs, long firstCandidateUs, long secondCandidateUs) {
        if (this.beforeUs == 0L && this.afterUs == 0L) {
            return positionUs;
        } else {
            long lowerBoundUs = positionUs - this.beforeUs;
            // Saturate to the long range on overflow.
            if (((this.beforeUs ^ positionUs) & (positionUs ^ lowerBoundUs)) < 0L) {
                lowerBoundUs = Long.MIN_VALUE;
            }
            long upperBoundUs = positionUs + this.afterUs;
            // Addition overflowed if the result's sign differs from both positionUs and afterUs.
            if (((this.afterUs ^ upperBoundUs) & (positionUs ^ upperBoundUs)) < 0L) {
                upperBoundUs = Long.MAX_VALUE;
            }
            boolean firstInRange = lowerBoundUs <= firstCandidateUs && firstCandidateUs <= upperBoundUs;
            boolean secondInRange = lowerBoundUs <= secondCandidateUs && secondCandidateUs <= upperBoundUs;
            if (firstInRange && secondInRange) {
                if (Math.abs(firstCandidateUs - positionUs) <= Math.abs(secondCandidateUs - positionUs)) {
                    return firstCandidateUs;
                } else {
                    return secondCandidateUs;
                }
            } else if (firstInRange) {
                return firstCandidateUs;
            } else {
                return secondInRange ? secondCandidateUs : lowerBoundUs;
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            return true;
        } else if (other != null && SeekTolerance.class == other.getClass()) {
            SeekTolerance that = (SeekTolerance) other;
            if (this.beforeUs != that.beforeUs || this.afterUs != that.afterUs) {
                result = false;
            }

            return result;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Each long is truncated to its low 32 bits before combining.
        return (int) this.beforeUs * 31 + (int) this.afterUs;
    }
}
