/*
 * Abstract renderer base that holds per-stream state. enable() stores the stream, period id,
 * formats and offset, then calls onStreamChanged. readSource() pulls samples from that stream,
 * shifts sample times and format subsample offsets by streamOffsetUs, and tracks the furthest time
 * read. A readingPositionUs of Long.MIN_VALUE marks that reading reached the end. Subclasses
 * supply the name, format support, rendering, reset and readiness logic.
 */
package app.core;

public abstract class BaseRenderer implements Renderer {
    public final FormatHolder formatHolder;
    public final int trackType;
    public CodecFlags configuration;
    public DecoderInputBuffer decoderInputBuffer;
    public Format2[] formats;
    public int index;
    public DrmSession drmSession;
    public MediaPeriodId mediaPeriodId;
    public PlaybackParameters2 playbackParameters;
    public SampleSource stream;
    public boolean streamIsFinal;
    public boolean supportFormatActive;
    public int renderMode;
    public long formatOffsetUs;
    public long streamOffsetUs;
    public long readingPositionUs;
    public final Object object = new Object();
    public Timeline2 timeline = Timeline2.DEFAULT;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
        this.formatHolder = new FormatHolder(19, false);
        // Long.MIN_VALUE here makes isStreamReadEnded true until enable replaces it with the start
        // position.
        readingPositionUs = Long.MIN_VALUE;
    }

    public abstract String getName();

    public abstract int supportsFormat(Format2 format) throws MediaItem2;

    public abstract void render(long positionUs, long elapsedRealtimeUs) throws MediaItem2;

    public abstract void resetPosition(long positionUs, boolean joining);

    public abstract void resetRenderer();

    /**
     * supportFormatActive blocks re-entry, so a supportsFormat call that itself builds a renderer
     * exception gets status 4 instead of recursing. Only the low three bits of the support value
     * are kept: a return of 12 (binary 1100) gives 4.
     */
    public final MediaItem2 createRendererException(Exception cause, Format2 format, boolean recoverable, int errorCode) {
        int trackStatus;
        if (format != null && !supportFormatActive) {
            supportFormatActive = true;
            try {
                trackStatus = supportsFormat(format) & 7;
            } catch (MediaItem2 ignored) {
                trackStatus = 4;
            } finally {
                supportFormatActive = false;
            }
        } else {
            trackStatus = 4;
        }
        // With a null format, status 4 is passed whatever was computed above.
        return new MediaItem2(1, cause, errorCode, getName(), index, format, format == null ? 4 : trackStatus, mediaPeriodId, recoverable);
    }

    public PositionClock getPlaybackPositionUs() {
        return null;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
    }

    /**
     * In render mode 1, once ended or ready, this returns 1,000,000 µs (one second); otherwise it
     * returns 10,000 µs (10 ms).
     */
    public long getDurationToProgressUs(long positionUs, long elapsedRealtimeUs) {
        return (renderMode == 1 && (isEnded() || isReady())) ? 1000000L : 10000L;
    }

    public abstract boolean isEnded();

    public abstract boolean isReady();

    public final boolean isStreamReadEnded() {
        return readingPositionUs == Long.MIN_VALUE;
    }

    public final int readSource(FormatHolder formatHolder, DecoderBufferRead decoderInputBuffer, int readFlags) {
        SampleSource stream = this.stream;
        // getClass() throws NullPointerException if no stream was set by enable.
        stream.getClass();
        int read = stream.read(formatHolder, decoderInputBuffer, readFlags);
        if (read == -4) {
            // A buffer with flag 4 sets the read position to Long.MIN_VALUE. It then reports -3
            // unless the stream is final, in which case -4 passes through.
            if (decoderInputBuffer.hasFlag(4)) {
                readingPositionUs = Long.MIN_VALUE;
                return !streamIsFinal ? -3 : -4;
            }
            // Sample times move into the renderer's timeline: timeUs 500 with offset 1,000,000
            // becomes 1,000,500. Only the largest such time is kept.
            long timeUs = decoderInputBuffer.timeUs + streamOffsetUs;
            decoderInputBuffer.timeUs = timeUs;
            readingPositionUs = Math.max(readingPositionUs, timeUs);
        } else if (read == -5) {
            Format2 format = (Format2) formatHolder.format;
            format.getClass();
            // A MAX_VALUE subsample offset is left unshifted. Any other value is rebuilt into a
            // new Format2 rather than changing the held one.
            if (format.subsampleOffsetUs != Long.MAX_VALUE) {
                FormatBuilder builder = format.toBuilder();
                builder.subsampleOffsetUs = format.subsampleOffsetUs + this.streamOffsetUs;
                formatHolder.format = new Format2(builder);
            }
        }
        return read;
    }

    public void onStreamChanged(Format2[] formats, long startPositionUs, long offsetUs, final MediaPeriodId mediaPeriodId) {
    }

    public void onEnabled(boolean configuration, final boolean enabled) {
    }

    public void onStarted() {
    }

    public void onStopped() {
    }

    public void onReset() {
    }

    public void onRelease() {
    }

    public void onReset2() {
    }

    public int getCapabilities() {
        return 0;
    }

    public final void enable(Format2[] formats, final SampleSource stream, final long startPositionUs, final long offsetUs, final MediaPeriodId mediaPeriodId) {
        // Throws if the current stream was already marked final.
        Preconditions.checkState(!streamIsFinal);
        this.stream = stream;
        this.mediaPeriodId = mediaPeriodId;
        // An existing read position is kept; only the Long.MIN_VALUE marker is replaced by the
        // start position.
        if (readingPositionUs == Long.MIN_VALUE) {
            readingPositionUs = startPositionUs;
        }
        this.formats = formats;
        streamOffsetUs = offsetUs;
        onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    public void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) {
    }
}
