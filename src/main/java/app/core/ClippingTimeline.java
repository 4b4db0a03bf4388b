/*
 * Presents a single-window source timeline as if it began at startUs and ended at endUs. The
 * constructor checks and resolves the requested range once and stores the clipped bounds in final
 * fields. getPeriod and getWindow then rewrite the source's period and window on every call,
 * shifting positions by startUs and substituting the clipped duration and dynamic flag.
 */
package app.core;

/**
 * A {@link ForwardingTimeline} that clips its source {@link Timeline2} to the provided time range.
 *
 * <p>-9223372036854775807L marks an unset time; Long.MIN_VALUE as end position means the end of
 * the source.
 */
public final class ClippingTimeline extends ForwardingTimeline {

  public final long startUs;
  public final long endUs;
  public final long durationUs;
  public final boolean isDynamic;

  /** @param timeline The timeline to clip. */
  public ClippingTimeline(Timeline2 timeline, long startPositionUs, long endPositionUs,
      boolean isDynamic) throws PrepareError {
    super(timeline);
    // This check uses the raw arguments before they are clamped to zero, and the end-of-source
    // marker is exempt from it.
    if (endPositionUs != Long.MIN_VALUE && endPositionUs < startPositionUs) {
      throw new PrepareError(startPositionUs, /* reason= */ 2, endPositionUs);
    }
    int windowCount = timeline.getWindowCount();
    // Only a source with exactly one window is accepted, and getPeriod and getWindow read index 0
    // of the source whatever index they are asked for.
    if (windowCount != 1) {
      throw new PrepareError(/* reason= */ 0);
    }
    TimelineWindow window = timeline.getWindow(0, new TimelineWindow(), 0);
    startPositionUs = Math.max(0, startPositionUs);
    if (!isDynamic && !window.isSeekable && startPositionUs != 0 && !window.isPlaceholder) {
      throw new PrepareError(/* reason= */ 1);
    }
    // Example: for a source duration of 10000000, an end of Long.MIN_VALUE or 12000000 resolves to
    // 10000000, and a start of 12000000 is then pulled down to 10000000, which gives a durationUs
    // of 0.
    long resolvedEndPositionUs =
        endPositionUs == Long.MIN_VALUE
            ? window.durationUs
            : Math.max(0, endPositionUs);
    if (window.durationUs != -9223372036854775807L) {
      if (resolvedEndPositionUs > window.durationUs) {
        resolvedEndPositionUs = window.durationUs;
      }
      if (startPositionUs > resolvedEndPositionUs) {
        startPositionUs = resolvedEndPositionUs;
      }
    }
    this.startUs = startPositionUs;
    this.endUs = resolvedEndPositionUs;
    this.durationUs =
        endUs == -9223372036854775807L ? -9223372036854775807L : endUs - startPositionUs;
    // The clip is dynamic only when the source window is dynamic and the clip reaches the source's
    // end; the isDynamic argument only affects the seekability check above.
    this.isDynamic =
        window.isDynamic
            && (endUs == -9223372036854775807L
                || (window.durationUs != -9223372036854775807L && endUs == window.durationUs));
  }

  @Override
  public TimelinePeriod getPeriod(int periodIndex, TimelinePeriod period, boolean setIds) {
    timeline.getPeriod(/* periodIndex= */ 0, period, setIds);
    // This value can be negative: a period at 0 in a clip starting at 2000000 gives -2000000, and
    // the period duration then becomes durationUs plus 2000000.
    long positionInClippedWindowUs = period.positionInWindowUs - startUs;
    long periodDurationUs =
        durationUs == -9223372036854775807L
            ? -9223372036854775807L
            : durationUs - positionInClippedWindowUs;
    period.set(
        period.uid,
        period.manifest,
        /* windowIndex= */ 0,
        periodDurationUs,
        positionInClippedWindowUs,
        AdPlaybackState.NONE,
        /* isPlaceholder= */ false);
    return period;
  }

  @Override
  public TimelineWindow getWindow(
      int windowIndex, TimelineWindow window, long defaultPositionProjectionUs) {
    timeline.getWindow(/* windowIndex= */ 0, window, /* defaultPositionProjectionUs= */ 0);
    window.positionInFirstPeriodUs += startUs;
    window.durationUs = durationUs;
    window.isDynamic = isDynamic;
    if (window.defaultPositionUs != -9223372036854775807L) {
      // These steps clamp the default position into the clip and rebase it on the clip start: with
      // start 2000000 and end 10000000, a source default of 1000000 becomes 0 and 5000000 becomes
      // 3000000.
      window.defaultPositionUs = Math.max(window.defaultPositionUs, startUs);
      window.defaultPositionUs =
          endUs == -9223372036854775807L
              ? window.defaultPositionUs
              : Math.min(window.defaultPositionUs, endUs);
      window.defaultPositionUs -= startUs;
    }
    long startMs = Constants.usToMs(startUs);
    if (window.windowStartTimeMs != -9223372036854775807L) {
      window.windowStartTimeMs += startMs;
    }
    if (window.windowEndTimeMs != -9223372036854775807L) {
      window.windowEndTimeMs += startMs;
    }
    return window;
  }

}
