/*
 * Wraps another media source and exposes its timeline clipped to a start and end position. Every
 * period the wrapped source creates is wrapped in a PreparedMediaPeriod kept in clippedPeriods.
 * When a timeline arrives, updateClippingPeriod works out clip bounds from window 0, pushes them
 * to every live period, and publishes a ClippingTimeline. A PrepareError from that constructor is
 * stored, handed to each period and thrown by maybeThrowSourceInfoRefreshError.
 * releaseSourceInternal clears the stored timeline and error.
 */
package app.core;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Media source that clips the timeline of the wrapped source to a start and end position.
 */
public final class ClippingMediaSource extends WrappingSource {
    public ClippingTimeline clippingPeriod;
    public PrepareError clippingError;
    /**
     * Absolute bounds measured from the start of the first period, shared with every live period.
     */
    public long clipStartUs;
    public long clipEndUs;
    public final long startUs;
    public final long endUs;
    public final boolean enableInitialDiscontinuity;
    public final boolean allowDynamicClippingUpdates;
    public final boolean relativeToDefaultPosition;
    public final boolean clipDiscontinuity;
    /**
     * Live PreparedMediaPeriod wrappers; their bounds are overwritten whenever new bounds are
     * computed.
     */
    public final ArrayList clippedPeriods;
    public final TimelineWindow window;

    public ClippingMediaSource(StreamState builder) {
        super(builder.owner);
        this.startUs = builder.position;
        this.endUs = builder.lastSeen;
        this.enableInitialDiscontinuity = builder.active;
        this.allowDynamicClippingUpdates = builder.paused;
        this.relativeToDefaultPosition = builder.flushed;
        this.clipDiscontinuity = builder.stopped;
        this.clippedPeriods = new ArrayList();
        this.window = new TimelineWindow();
    }

    @Override
    public final void prepareSource(Timeline2 timeline) {
        // Once an error is stored, later timelines are ignored until releaseSourceInternal clears
        // it.
        if (this.clippingError != null) {
            return;
        }
        this.updateClippingPeriod(timeline);
    }

    public final void updateClippingPeriod(Timeline2 timeline) {
        long timeToDurationUs;
        long timeToDurationUs2;
        timeline.getWindow(0, this.window);
        long positionInFirstPeriodUs2 = this.window.positionInFirstPeriodUs;
        // Keeps the existing bounds while periods are live and dynamic updates are off. It only
        // turns them back into window-relative values, for example a clipStartUs of 5,000,000 with
        // positionInFirstPeriodUs 1,000,000 gives 4,000,000.
        if (this.clippingPeriod != null && !this.clippedPeriods.isEmpty() && !this.allowDynamicClippingUpdates) {
            timeToDurationUs = this.clipStartUs - positionInFirstPeriodUs2;
            if (this.endUs != Long.MIN_VALUE) {
                timeToDurationUs2 = this.clipEndUs - positionInFirstPeriodUs2;
            } else {
                timeToDurationUs2 = Long.MIN_VALUE;
            }
        } else {
            // Computes new bounds. With startUs 2,000,000, endUs 8,000,000, a default position of
            // 1,000,000 (relative mode) and positionInFirstPeriodUs 500,000, the window-relative
            // bounds are 3,000,000 and 9,000,000, and the absolute clipStartUs and clipEndUs are
            // 3,500,000 and 9,500,000.
            long currentPeriodIndex = this.startUs;
            if (this.relativeToDefaultPosition) {
                long defaultPositionUs = this.window.defaultPositionUs;
                currentPeriodIndex += defaultPositionUs;
                timeToDurationUs = defaultPositionUs + this.endUs;
            } else {
                timeToDurationUs = this.endUs;
            }
            this.clipStartUs = positionInFirstPeriodUs2 + currentPeriodIndex;
            this.clipEndUs = this.endUs != Long.MIN_VALUE ? positionInFirstPeriodUs2 + timeToDurationUs : Long.MIN_VALUE;
            int size = this.clippedPeriods.size();
            for (int j = 0; j < size; j++) {
                PreparedMediaPeriod period = (PreparedMediaPeriod) this.clippedPeriods.get(j);
                period.startUs = this.clipStartUs;
                period.endUs = this.clipEndUs;
            }
            // Reorders the values so the ClippingTimeline below always receives the
            // window-relative start first and the end second.
            timeToDurationUs2 = timeToDurationUs;
            timeToDurationUs = currentPeriodIndex;
        }
        try {
            ClippingTimeline mediaPeriod = new ClippingTimeline(timeline, timeToDurationUs, timeToDurationUs2, this.clipDiscontinuity);
            this.clippingPeriod = mediaPeriod;
            refreshSourceInfo(mediaPeriod);
        } catch (PrepareError e) {
            this.clippingError = e;
            // Each live period gets the same error so it can report it itself.
            for (int j = 0; j < this.clippedPeriods.size(); j++) {
                ((PreparedMediaPeriod) this.clippedPeriods.get(j)).pendingError = this.clippingError;
            }
        }
    }

    @Override
    public final boolean canUpdateMediaItem(MediaItem3 mediaItem) {
        // An update is accepted only for the same mediaId and only when the wrapped source also
        // accepts it.
        return this.mediaSource.getMediaItem().mediaId.equals(mediaItem.mediaId) && this.mediaSource.canUpdateMediaItem(mediaItem);
    }

    @Override
    public final MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        MediaPeriod mediaPeriod = this.mediaSource.createPeriod(id, allocator, startPositionUs);
        // A new period receives the current bounds, which are both 0 before any timeline has been
        // processed.
        PreparedMediaPeriod clipping = new PreparedMediaPeriod(mediaPeriod, this.enableInitialDiscontinuity, this.clipStartUs, this.clipEndUs);
        this.clippedPeriods.add(clipping);
        return clipping;
    }

    @Override
    public final void maybeThrowSourceInfoRefreshError() {
        try {
            if (this.clippingError != null) {
                throw this.clippingError;
            }
            super.maybeThrowSourceInfoRefreshError();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final void releasePeriod(MediaPeriod mediaPeriod) {
        // Fails if the period was not created here; the wrapped source gets back its own inner
        // period.
        Preconditions.checkState(this.clippedPeriods.remove(mediaPeriod));
        this.mediaSource.releasePeriod(((PreparedMediaPeriod) mediaPeriod).source);
        // With no live periods the keep-bounds branch no longer applies, so the stored timeline's
        // underlying timeline is reprocessed to compute fresh bounds.
        if (this.clippedPeriods.isEmpty() && !this.allowDynamicClippingUpdates) {
            ClippingTimeline clippingTimeline = this.clippingPeriod;
            Objects.requireNonNull(clippingTimeline);
            this.updateClippingPeriod(clippingTimeline.timeline);
        }
    }

    @Override
    public final void releaseSourceInternal() {
        super.releaseSourceInternal();
        // Clearing the error lets a later prepare compute bounds again.
        this.clippingError = null;
        this.clippingPeriod = null;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
