/*
 * Packs an integer tag and one payload object so that one class can serve many small callback
 * interfaces. Each interface method casts the payload to the type it expects and, where it
 * branches, picks its action by the tag. Two constructors fix the tag, at 3 and 4, and the others
 * take it from the caller. The payload's real type must therefore match what the tag's branch
 * casts to, or a ClassCastException follows at call time.
 */
package app.core;

import android.os.RemoteException;
import android.view.Surface;

import java.io.IOException;


public final class DispatchAdapter implements ListenerEvent, SampleSeeker, TrackInfoFactory, CodecFilter, CallbackSource, Callback, ValueCreator, PlayerEventHandler, RemoteDispatcher {
    public final int adapterId;
    public final Object nativeHandler;

    public DispatchAdapter(int adapterId, Object nativeHandler) {
        this.adapterId = adapterId;
        this.nativeHandler = nativeHandler;
    }

    /**
     * eventTime is not stored; only the tag and the payload are kept.
     */
    public DispatchAdapter(EventTime eventTime, Object obj, int n) {
        this.adapterId = n;
        this.nativeHandler = obj;
    }

    /**
     * Drops eventTime and the long and fixes the tag at 4. That branch of sendTo only dereferences
     * the listener, so a null listener throws NullPointerException.
     */
    public DispatchAdapter(EventTime eventTime, Object obj, long l) {
        this.adapterId = 4;
        this.nativeHandler = obj;
    }

    /**
     * Keeps only the connection, under tag 3, which sendTo hands to onLoadError; the other
     * arguments are discarded.
     */
    public DispatchAdapter(EventTime eventTime, Sequence sequence, Connection nativeHandler, IOException exception, boolean z) {
        this.adapterId = 3;
        this.nativeHandler = nativeHandler;
    }

    @Override
    public void sendTo(Object obj) {
        // Tags 1 to 4 expect a PlaybackEventListener, and any other tag expects a PlayerListener.
        // Unlisted tags such as 5, 6 or 11 fall through to onPlayerErrorChanged.
        switch (this.adapterId) {
            case 1:
                ((PlaybackEventListener) obj).onLoadInfo((LoadInfo) this.nativeHandler);
                return;
            case 2:
                ((PlaybackEventListener) obj).onCountersUpdated((CounterSet) this.nativeHandler);
                return;
            case 3:
                ((PlaybackEventListener) obj).onLoadError((Connection) this.nativeHandler);
                return;
            case 4:
                ((PlaybackEventListener) obj).getClass();
                return;
            case 7:
                ((PlayerListener) obj).onPlaybackAttributesChanged((PlaybackAttributes) this.nativeHandler);
                return;
            case 8:
                ((PlayerListener) obj).onTrackSelectionChanged((TrackSelectionInfo) this.nativeHandler);
                return;
            case 9:
                ((PlayerListener) obj).onDeviceDetailsChanged((DeviceDetails) this.nativeHandler);
                return;
            case 10:
                ((PlayerListener) obj).onCuesChanged(((ComponentHolder) this.nativeHandler).owner.currentCues);
                return;
            default:
                ((PlayerListener) obj).onPlayerErrorChanged((PlaybackFailure) this.nativeHandler);
        }
    }

    @Override
    public long getSampleIndex(long j) {
        StreamInfo streamInfo = (StreamInfo) this.nativeHandler;
        // Converts microseconds to a sample index: j times the sample rate, divided by one
        // million, clamped to 0 through totalSamples-1. For example, 500000 at 44100 gives 22050.
        return Constants.constrainValue((j * streamInfo.sampleRate) / 1000000L, 0L, streamInfo.totalSamples - 1L);
    }

    @Override
    public void accept(Object obj) {
        // Tag 16 registers a callback and tag 17 swaps the output surface. Tag 22 queues cues, and
        // every other tag adds the batch to a list builder.
        switch (this.adapterId) {
            case 16:
                ((MainThreadPlayer) obj).addCallback((PlayerCallback) this.nativeHandler);
                return;

            case 17: {
                final MainThreadPlayer mainThreadPlayer = (MainThreadPlayer) obj;
                final Surface surface = (Surface) this.nativeHandler;
                // Both checks run before the player is touched, and the old surface is detached
                // before the new one is set.
                mainThreadPlayer.checkLooper();
                final PlayerCore player = mainThreadPlayer.wrappedPlayer;
                player.checkThread();
                player.detachSurface();
                player.setOutputSurface(surface);
                // A null surface reports a size of 0 by 0, and any other surface reports -1 by -1.
                final int size = (surface == null) ? 0 : -1;
                player.updateSurfaceSize(size, size);
                return;
            }

            case 22: {
                final CueBatch batch = (CueBatch) obj;
                final CueQueue queue = (CueQueue) this.nativeHandler;
                queue.getClass();
                // Each batch becomes one entry keyed by its start time, holding its cues combined
                // over its duration. The entry is always added to pending.
                final CueGroupEntry entry = new CueGroupEntry(batch.startTimeUs, DeviceNames.combineCues(batch.cues, batch.durationUs));
                queue.pending.add(entry);
                long j = queue.thresholdUs;
                // With thresholdUs at the sentinel -9223372036854775807, which is Long.MIN_VALUE +
                // 1, every entry is output at once. Otherwise only batches ending at or after the
                // threshold are output.
                if (j == -9223372036854775807L || batch.endTimeUs >= j) {
                    queue.output(entry);
                }
                return;
            }

            default:
                ((FrozenListBuilder) this.nativeHandler).add((CueBatch) obj);
        }
    }

    @Override
    public int score(Object obj) {
        final CodecInfo codecInfo = (CodecInfo) obj;
        // Makes a null codec fail at once with NullPointerException.
        codecInfo.getClass();
        final Format2 format = (Format2) this.nativeHandler;
        final String sampleMimeType = format.sampleMimeType;
        final String mimeType = codecInfo.mimeType;
        // Scores 1 only when three things hold: the codec's MIME type equals the format's own or
        // its alternative, the codec supports the format, and it supports adapting to it.
        // Otherwise the score is 0.
        if ((mimeType.equals(sampleMimeType) || mimeType.equals(CodecUtil.alternativeMimeType(format))) && codecInfo.supportsFormat(format, false) && codecInfo.supportsAdaptation(format)) {
            return 1;
        }
        return 0;
    }

    /**
     * Ignores the input and forwards the player to the wrapped callback.
     */
    @Override
    public void onEvent(MainThreadPlayer mainThreadPlayer, ExtractorInput2 extractorInput2) {
        ((Callback) this.nativeHandler).accept(mainThreadPlayer);
    }

    @Override
    public void consume(long j, ParsableBuffer parsableBuffer) {
        // Tag 21 parses SEI messages and every other tag parses user-data messages. Both write to
        // the same reader's outputs.
        switch (this.adapterId) {
            case 21:
                Ranges.consumeSeiMessages(j, parsableBuffer, ((SeiReader) this.nativeHandler).outputs);
                return;
            default:
                Ranges.consumeUserDataMessages(j, parsableBuffer, ((SeiReader) this.nativeHandler).outputs);
        }
    }

    @Override
    public EmptyLists createTrackInfos(int i, TrackGroupKey trackGroupKey, int[] array) {
        final FrozenListBuilder builder = FrozenList.builder();
        int i2 = 0;
        // Builds one TrackInfo per track in the group, pairing track i2 with array[i2], so the
        // array needs at least trackGroupKey.length elements.
        while (i2 < trackGroupKey.length) {
            final int n = array[i2];
            final TrackParameters parameters = (TrackParameters) this.nativeHandler;
            builder.add(new TrackInfo(i, trackGroupKey, i2, parameters, n));
            ++i2;
        }
        return builder.build();
    }

    @Override
    public void dispatch(ClientStub clientStub, int n) throws RemoteException {
        clientStub.send(n, (RemoteRequest) this.nativeHandler);
    }

    @Override
    public Object handle(SessionEntry entry, ExtractorInput2 extractorInput2, int i) {
        CustomCommandTask customCommandTask = CustomCommandTask.INSTANCE;
        // Released sessions are skipped. Otherwise the wrapped handler runs on the session's
        // player and a result code of 0 is dispatched. The same task instance is returned either
        // way.
        if (!entry.isReleased()) {
            final MainThreadPlayer player = entry.player;
            ((PlayerEventHandler) this.nativeHandler).onEvent(player, extractorInput2);
            EventDispatcher.dispatch(entry, extractorInput2, i, new ResultCode(0));
        }
        return CustomCommandTask.INSTANCE;
    }


}
