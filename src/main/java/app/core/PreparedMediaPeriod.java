/*
 * Wraps a child PlaybackPeriod and clips the positions it reports to the span from startUs to
 * endUs; an endUs of Long.MIN_VALUE leaves the end open. prepare registers this object as the
 * child's callback, and the child's events are then forwarded to this object's own callback with
 * the wrapper as source. selectTracks wraps child sample streams in ClippedSampleStream and
 * decides whether a reset position stays pending. readDiscontinuity reports that position once,
 * and seekToUs cancels it.
 */
package app.core;

public final class PreparedMediaPeriod implements PlaybackPeriod, PeriodCallback {
    public final PlaybackPeriod source;
    public long startUs;
    public long endUs;
    public long pendingResetUs;
    public PeriodCallback callback;
    /**
     * Starting empty means a seekToUs before any track selection has no wrappers to touch.
     */
    public ClippedSampleStream[] wrappers;
    public PrepareError pendingError;

    public PreparedMediaPeriod(PlaybackPeriod periodParent, boolean enableInitialDiscontinuity, long startPositionUs, long endPositionUs) {
        this.source = periodParent;
        this.wrappers = new ClippedSampleStream[0];
        // -9223372036854775807L marks "no pending reset"; with enableInitialDiscontinuity, the
        // start position is instead reported on the first readDiscontinuity call.
        this.pendingResetUs = enableInitialDiscontinuity ? startPositionUs : -9223372036854775807L;
        this.startUs = startPositionUs;
        this.endUs = endPositionUs;
    }

    @Override
    public final boolean isReady() {
        return this.source.isReady();
    }

    @Override
    public final void onPrepared(PlaybackPeriod source) {
        if (this.pendingError != null) {
            return;
        }
        PeriodCallback periodCallback = this.callback;
        // getClass throws NullPointerException if prepare has not yet set the callback.
        periodCallback.getClass();
        // Passing this rather than the child means the callback sees the clipped period.
        periodCallback.onPrepared(this);
    }

    @Override
    public final void prepare(PeriodCallback callback, long positionUs) {
        this.callback = callback;
        this.source.prepare(this, positionUs);
    }

    public final boolean hasPendingReset() {
        return this.pendingResetUs != -9223372036854775807L;
    }

    @Override
    public final TrackGroups getTrackGroups() {
        return this.source.getTrackGroups();
    }

    @Override
    public final void onContinueLoadingRequested(LoadingUnit source) {
        LoadingCallback periodCallback = this.callback;
        periodCallback.getClass();
        periodCallback.onContinueLoadingRequested(this);
    }

    @Override
    public final long getBufferedPositionUs() {
        long bufferedUs = this.source.getBufferedPositionUs();
        if (bufferedUs == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        // A child position at or past a set endUs is turned into Long.MIN_VALUE: with endUs
        // 10_000_000, 9_000_000 passes through while 12_000_000 becomes Long.MIN_VALUE.
        long end = this.endUs;
        if (end == Long.MIN_VALUE || bufferedUs < end) {
            return bufferedUs;
        }
        return Long.MIN_VALUE;
    }

    @Override
    public final void maybeThrowPrepareError() {
        try {
            PrepareError pe = this.pendingError;
            // A stored pendingError is thrown before the child is asked for its own error.
            if (pe != null) {
                throw pe;
            }
            this.source.maybeThrowPrepareError();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final long selectTracks(TrackChoice[] selections, boolean[] mayRetainStreamFlags, SampleReader[] streams, boolean[] streamResetFlags, long positionUs) {
        // Each entry of streams must be null or a ClippedSampleStream because the loop casts it;
        // the old wrappers sit in this.wrappers so the second loop can reuse them.
        this.wrappers = new ClippedSampleStream[streams.length];
        SampleReader[] childStreams = new SampleReader[streams.length];
        int i = 0;
        int i2 = 0;
        while (true) {
            int length = streams.length;
            SampleReader childStream = null;
            if (i2 >= length) {
                break;
            }
            ClippedSampleStream[] wrapperArr = this.wrappers;
            wrapperArr[i2] = (ClippedSampleStream) streams[i2];
            if (wrapperArr[i2] != null) {
                childStream = wrapperArr[i2].stream;
            }
            childStreams[i2] = childStream;
            i2++;
        }
        long selectedUs = this.source.selectTracks(selections, mayRetainStreamFlags, childStreams, streamResetFlags, positionUs);
        long end = this.endUs;
        // The returned position is never before positionUs and, when an end is set, never after
        // endUs.
        long clampedUs = Math.max(selectedUs, positionUs);
        if (end != Long.MIN_VALUE) {
            clampedUs = Math.min(clampedUs, end);
        }
        // a reset stays pending unless every selected track starts cleanly at the selected position
        long resetUs = -9223372036854775807L;
        // A reset is only ever kept, never created: with none pending, resetUs stays at the
        // marker, and a child result of 0 also clears it; positionUs 5_000_000 with a child result
        // of 4_000_000 keeps the reset at 5_000_000.
        if (hasPendingReset()) {
            if (selectedUs < positionUs) {
                resetUs = clampedUs;
            } else if (selectedUs != 0L) {
                for (TrackChoice selection : selections) {
                    if (selection != null) {
                        TrackFormat format = selection.getSelectedFormat();
                        if (!MimeTypeUtil.isSyncSampleFormat(format.mimeType, format.codecs)) {
                            resetUs = clampedUs;
                            break;
                        }
                    }
                }
            }
        }
        this.pendingResetUs = resetUs;
        while (true) {
            if (i < streams.length) {
                SampleReader childStream2 = childStreams[i];
                if (childStream2 == null) {
                    this.wrappers[i] = null;
                } else if (this.wrappers[i] == null || this.wrappers[i].stream != childStream2) {
                    this.wrappers[i] = new ClippedSampleStream(this, childStream2);
                }
                // streams is overwritten in place, so the caller holds wrappers rather than child
                // streams.
                streams[i] = this.wrappers[i];
                i++;
            } else {
                return clampedUs;
            }
        }
    }

    @Override
    public final long seekToUs(long positionUs) {
        this.pendingResetUs = -9223372036854775807L;
        for (ClippedSampleStream clippedSampleStream : this.wrappers) {
            if (clippedSampleStream != null) {
                // Each wrapper's end flag is reset before the child seeks.
                clippedSampleStream.sentEndOfStream = false;
            }
        }
        long seekedUs = this.source.seekToUs(positionUs);
        long start = this.startUs;
        long end = this.endUs;
        // Example: with startUs 2_000_000, a child result of 1_500_000 is raised to 2_000_000.
        long clampedUs = Math.max(seekedUs, start);
        return end != Long.MIN_VALUE ? Math.min(clampedUs, end) : clampedUs;
    }

    @Override
    public final void discardBuffer(long positionUs) {
        this.source.discardBuffer(positionUs);
    }

    @Override
    public final long getNextLoadPositionUs() {
        long nextLoadUs = this.source.getNextLoadPositionUs();
        if (nextLoadUs == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        long end = this.endUs;
        if (end == Long.MIN_VALUE || nextLoadUs < end) {
            return nextLoadUs;
        }
        return Long.MIN_VALUE;
    }

    @Override
    public final long readDiscontinuity() {
        if (hasPendingReset()) {
            long pendingUs = this.pendingResetUs;
            // The marker is cleared before the recursive call, so that call takes the child branch
            // below instead of recursing again; the result is the child's clipped discontinuity,
            // or the pending reset when the child reports none.
            this.pendingResetUs = -9223372036854775807L;
            long discontinuityUs = readDiscontinuity();
            return discontinuityUs != -9223372036854775807L ? discontinuityUs : pendingUs;
        }
        long childDiscontinuityUs = this.source.readDiscontinuity();
        if (childDiscontinuityUs == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        long start = this.startUs;
        long end = this.endUs;
        long clampedUs = Math.max(childDiscontinuityUs, start);
        return end != Long.MIN_VALUE ? Math.min(clampedUs, end) : clampedUs;
    }

    @Override
    public final long getAdjustedSeekPositionUs(long positionUs, SeekTolerance seekTolerance) {
        long start = this.startUs;
        // A seek exactly at startUs returns it without asking the child.
        if (positionUs == start) {
            return start;
        }
        // The before tolerance is clamped between 0 and the distance back to startUs: with startUs
        // 1_000_000 and positionUs 1_300_000, that upper bound is 300_000.
        long toleranceBefore = Constants.clamp(seekTolerance.toleranceBeforeUs, 0L, positionUs - start);
        long end = this.endUs;
        long maxAfter = end == Long.MIN_VALUE ? Long.MAX_VALUE : end - positionUs;
        long toleranceAfter = Constants.clamp(seekTolerance.toleranceAfterUs, 0L, maxAfter);
        // A new SeekTolerance is built only when a value changed; otherwise the caller's object is
        // passed on.
        if (toleranceBefore != seekTolerance.toleranceBeforeUs || toleranceAfter != seekTolerance.toleranceAfterUs) {
            seekTolerance = new SeekTolerance(toleranceBefore, toleranceAfter);
        }
        return this.source.getAdjustedSeekPositionUs(positionUs, seekTolerance);
    }

    @Override
    public final void reevaluateBuffer(long positionUs) {
        this.source.reevaluateBuffer(positionUs);
    }

    @Override
    public final boolean continueLoading(LoadParams loadParams) {
        return this.source.continueLoading(loadParams);
    }

    // passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
