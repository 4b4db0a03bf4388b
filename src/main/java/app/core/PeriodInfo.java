/*
 * Immutable description of one media period's positions, duration and ad flags. The constructor
 * enforces consistency between the flags. The two with-methods return a changed copy, or the same
 * instance when the value is unchanged, so an unchanged value creates no new object.
 */
package app.core;

import java.util.Objects;

public final class PeriodInfo {
  public final MediaPeriodId mediaPeriodId;
  public final long startPositionUs;
  public final long contentPositionUs;
  public final long durationUs;
  public final long endPositionUs;
  public final boolean isLastInTimeline;
  public final boolean isFinal;
  public final boolean hasAds;
  public final boolean isAdPlaceholder;
  public final boolean isAdLastInPeriod;

  public PeriodInfo(
      MediaPeriodId mediaPeriodId,
      long startPositionUs,
      long contentPositionUs,
      long durationUs,
      long endPositionUs,
      boolean isLastInTimeline,
      boolean isFinal,
      boolean hasAds,
      boolean isAdPlaceholder,
      boolean isAdLastInPeriod) {
    // Each ad-related flag requires hasAds, and a final period may carry no ad flags at all; for
    // example, isFinal true with hasAds true fails the third check.
    Checks.checkArgument(!isAdLastInPeriod || hasAds);
    Checks.checkArgument(!isAdPlaceholder || hasAds);
    Checks.checkArgument(
        !isFinal || (!hasAds && !isAdPlaceholder && !isAdLastInPeriod));
    this.mediaPeriodId = mediaPeriodId;
    this.startPositionUs = startPositionUs;
    this.contentPositionUs = contentPositionUs;
    this.durationUs = durationUs;
    this.endPositionUs = endPositionUs;
    this.isLastInTimeline = isLastInTimeline;
    this.isFinal = isFinal;
    this.hasAds = hasAds;
    this.isAdPlaceholder = isAdPlaceholder;
    this.isAdLastInPeriod = isAdLastInPeriod;
  }

  public PeriodInfo withStartPositionUs(long startPositionUs) {
    // An equal value returns this without allocating; a new value goes through the constructor
    // checks again.
    if (startPositionUs == this.startPositionUs) {
      return this;
    }
    return new PeriodInfo(
        mediaPeriodId,
        startPositionUs,
        contentPositionUs,
        durationUs,
        endPositionUs,
        isLastInTimeline,
        isFinal,
        hasAds,
        isAdPlaceholder,
        isAdLastInPeriod);
  }

  public PeriodInfo withContentPositionUs(long contentPositionUs) {
    if (contentPositionUs == this.contentPositionUs) {
      return this;
    }
    return new PeriodInfo(
        mediaPeriodId,
        startPositionUs,
        contentPositionUs,
        durationUs,
        endPositionUs,
        isLastInTimeline,
        isFinal,
        hasAds,
        isAdPlaceholder,
        isAdLastInPeriod);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || PeriodInfo.class != other.getClass()) {
      return false;
    }
    PeriodInfo otherInfo = (PeriodInfo) other;
    // Every field is compared; mediaPeriodId goes through Objects.equals, so two null ids count as
    // equal.
    return startPositionUs == otherInfo.startPositionUs
        && contentPositionUs == otherInfo.contentPositionUs
        && durationUs == otherInfo.durationUs
        && endPositionUs == otherInfo.endPositionUs
        && isLastInTimeline == otherInfo.isLastInTimeline
        && isFinal == otherInfo.isFinal
        && hasAds == otherInfo.hasAds
        && isAdPlaceholder == otherInfo.isAdPlaceholder
        && isAdLastInPeriod == otherInfo.isAdLastInPeriod
        && Objects.equals(mediaPeriodId, otherInfo.mediaPeriodId);
  }

  @Override
  public int hashCode() {
    int result = 527 + mediaPeriodId.hashCode();
    // Casting a long keeps only its low 32 bits, so 4_294_967_296 and 0 add the same term; equals
    // still tells them apart.
    result = 31 * result + (int) startPositionUs;
    result = 31 * result + (int) contentPositionUs;
    result = 31 * result + (int) durationUs;
    result = 31 * result + (int) endPositionUs;
    // Booleans add 1 or 0, and field order matters because each step multiplies the running total
    // by 31.
    result = 31 * result + (isLastInTimeline ? 1 : 0);
    result = 31 * result + (isFinal ? 1 : 0);
    result = 31 * result + (hasAds ? 1 : 0);
    result = 31 * result + (isAdPlaceholder ? 1 : 0);
    result = 31 * result + (isAdLastInPeriod ? 1 : 0);
    return result;
  }
}
