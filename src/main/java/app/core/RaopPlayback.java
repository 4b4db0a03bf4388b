/*
 * Plays a stream of RAOP audio packets by decoding AAC-ELD with MediaCodec, converting the PCM to
 * the chosen output rate when needed, and writing it to a streaming AudioTrack. configure,
 * submitPacket, flush and close only enqueue ActionRunnable or FlushTask work on a one-thread
 * executor, so that work runs one task at a time in queue order. decodeFrame builds or reuses a
 * decoder and feeds it, drainDecoder passes each decoded buffer to writePcm, and writePcm rebuilds
 * the track when the format changes, resamples, drops backlog, grows the buffer after underruns
 * and updates the clock bases in CastNetUtils. pendingConfig holds the latest configuration copy;
 * flush and close clear it, so submitPacket drops packets until configure runs again.
 */
package app.core;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class RaopPlayback implements AutoCloseable {
    /**
     * Bytes in one 16-bit PCM frame across all channels; the default 4 is two channels of 2 bytes,
     * and writePcm resets it to channels times 2 whenever it builds a track.
     */
    public int bytesPerFrame;
    /**
     * One worker thread with a 128-slot queue; DiscardOldestPolicy drops the oldest queued task
     * when the queue is full, so the newest packets win.
     */
    public final ThreadPoolExecutor executor;
    /**
     * Holds the RaopControlPacket used as the sync anchor for presentation times and for the clock
     * update in writePcm; a null element means no anchor yet.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef timing;
    public AudioTrack audioTrack;
    public int bufferCapacity;
    public int bufferFrames;
    /**
     * Format of the current audioTrack; writePcm compares it with each configuration to decide
     * whether the track can be reused.
     */
    public AirPlayAudioFormat trackConfig;
    public MediaCodec codec;
    /**
     * The getChunkDurationMs value the current codec was built for; a different value forces a new
     * decoder.
     */
    public Integer codecType;
    public Integer pendingCount;
    /**
     * Count of writePcm calls that reached the write step, used only to rate-limit the log.
     */
    public long frameCount;
    /**
     * Frames written to the track since it was created or last flushed; compared with the playback
     * head to get the pending backlog.
     */
    public long writtenFrames;
    /**
     * Output samples per packet for the current track, used as the step when the buffer grows
     * after an underrun.
     */
    public int minBufferFrames;
    public int outputRate;
    public int lastUnderrunCount;
    /**
     * False until a first underrun reading after half a second of audio is taken as the baseline,
     * so underruns during start-up never grow the buffer.
     */
    public boolean underrunBaselineSet;
    /**
     * Resampler state, present only when the output rate differs from the source rate.
     */
    public PcmBuffer resampleState;
    public long rejectedCount;
    /**
     * Latest configuration as a defensive copy; null means packets are dropped.
     */
    public final AtomicReference<AnnounceParams> pendingConfig = new AtomicReference<>();
    /**
     * Volatile because callers set it from other threads; it is applied when a track is created.
     */
    public volatile float volume = 1f;

    public RaopPlayback() {
        this.bytesPerFrame = 4;
        this.executor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(128),
                new NamedThreadFactory(8),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
        this.timing = new kotlin.jvm.internal.Ref.ObjectRef();
    }

    @Override
    public final void close() {
        // Clearing the config first makes any submitPacket racing with close drop its packet
        // instead of queueing it.
        this.pendingConfig.set(null);
        BlockingQueue q = this.executor.getQueue();
        // Queued work is thrown away so the flush task runs next and shutdown does not wait for
        // stale packets.
        q.clear();
        this.executor.execute(new FlushTask(this, 2));
        this.executor.shutdown();
    }

    public final void configure(AnnounceParams value) {
        byte[] key = value.provideFairplayOptions();
        // The key and IV arrays are copied so later changes by the caller cannot alter the stored
        // configuration.
        byte[] keyCopy = key != null ? Arrays.copyOf(key, key.length) : null;
        byte[] iv = value.keyBytes();
        byte[] ivCopy = iv != null ? Arrays.copyOf(iv, iv.length) : null;
        byte[] formatBytes = value.getFormatBytes();
        AnnounceParams copy = new AnnounceParams(
                keyCopy,
                ivCopy,
                value.getKeepFullQueue(),
                value.getServerIndex(),
                value.isActive(),
                Arrays.copyOf(formatBytes, formatBytes.length),
                value.getChunkDurationMs()
        );
        // getAndSet publishes the new config at once for submitPacket and hands the previous one
        // to the worker task, which can compare old and new.
        AnnounceParams prev = this.pendingConfig.getAndSet(copy);
        this.executor.execute(new ActionRunnable(this, prev, value, 15));
        AppLogger.INSTANCE.info(
                "RaopPlayback",
                "RAOP configured rate=" + value.getServerIndex() + " channels=" + value.isActive()
                        + " spf=" + value.getKeepFullQueue() + " ct=" + value.getChunkDurationMs()
                        + " encrypted=" + (key != null)
        );
    }

    public final void decodeFrame(AudioPacket packet, byte[] payload, AnnounceParams config) {
        // The getChunkDurationMs value acts as the decoder key and is stored in codecType once a
        // decoder starts.
        int key = config.getChunkDurationMs();
        int rate = config.getServerIndex();
        MediaCodec current = this.codec;
        MediaCodec decoder;
        if (current != null) {
            Integer existingCodecType = this.codecType;
            boolean matchesCodecType = existingCodecType != null && existingCodecType == key;
            // A running decoder is reused only when it was built for the same key; otherwise it is
            // released below and a new one is created.
            decoder = matchesCodecType ? current : null;
        } else {
            decoder = null;
        }

        if (decoder == null) {
            this.releaseDecoder();
            int channels = config.isActive();
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels);
            // Profile 39 is the AAC-ELD object type in MediaCodecInfo.CodecProfileLevel, matching
            // the AAC-ELD wording in the logs.
            format.setInteger("aac-profile", 39);
            format.setInteger("max-input-size", 4096);
            // The codec-specific data is the first four bytes of RaopConstants.aacCsd, wrapped in
            // a fresh copy so the decoder cannot change the shared array.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOf(RaopConstants.aacCsd, 4)));

            // Names of all AAC decoders on the device; empty if the codec list cannot be read.
            List<String> decoderNames;
            try {
                MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
                List<String> found = new ArrayList<>();
                for (MediaCodecInfo info : codecInfos) {
                    if (info.isEncoder()) {
                        continue;
                    }
                    boolean supportsAac = false;
                    for (String type : info.getSupportedTypes()) {
                        if (type.equalsIgnoreCase("audio/mp4a-latm")) {
                            supportsAac = true;
                            break;
                        }
                    }
                    if (supportsAac) {
                        found.add(info.getName());
                    }
                }
                decoderNames = found;
            } catch (Throwable e) {
                decoderNames = Collections.emptyList();
            }

            // On API 25 and below the preferred software decoders are tried first;
            // Collections.sort is stable, so every other decoder keeps its list order behind them
            // with rank MAX_VALUE.
            if (Build.VERSION.SDK_INT <= 25) {
                // Move the listed software decoders to the front, keeping the rest in order.
                final List<String> preferredDecoders = Arrays.asList("OMX.google.aac.decoder", "c2.android.aac.decoder");
                List<String> ordered = new ArrayList<>(decoderNames);
                Collections.sort(ordered, (left, right) -> {
                    int leftRank = preferredDecoders.indexOf(left);
                    int rightRank = preferredDecoders.indexOf(right);
                    return Integer.compare(
                            leftRank < 0 ? Integer.MAX_VALUE : leftRank,
                            rightRank < 0 ? Integer.MAX_VALUE : rightRank);
                });
                decoderNames = ordered;
            }

            Throwable primaryError = null;
            // Each candidate is created, configured and started in turn; the first one that starts
            // becomes this.codec, and a failed candidate is released before the next is tried.
            for (String name : decoderNames) {
                MediaCodec candidate = null;
                try {
                    candidate = MediaCodec.createByCodecName(name);
                    candidate.configure(format, null, null, 0);
                    candidate.start();
                } catch (Throwable e) {
                    // Only the last failure is kept; it is preferred over the fallback's error
                    // when the warning is logged.
                    primaryError = e;
                    if (candidate != null) {
                        try {
                            candidate.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    candidate = null;
                }

                if (candidate != null) {
                    decoder = candidate;
                    this.codec = candidate;
                    this.codecType = key;
                    AppLogger.INSTANCE.info("RaopPlayback", "RAOP AAC-ELD decoder started name=" + name + " rate=" + rate + " channels=" + channels);
                    break;
                }
            }

            if (decoder == null) {
                MediaCodec fallback;
                Throwable error;
                MediaCodec created = null;
                try {
                    // When every named decoder fails, or none were listed, the platform's default
                    // decoder for the type is tried once.
                    created = MediaCodec.createDecoderByType("audio/mp4a-latm");
                    created.configure(format, null, null, 0);
                    created.start();
                    this.codec = created;
                    this.codecType = key;
                    AppLogger.INSTANCE.info("RaopPlayback", "RAOP AAC-ELD decoder started using platform fallback rate=" + rate + " channels=" + channels);
                    fallback = created;
                    error = null;
                } catch (Throwable e) {
                    // A decoder that was created but failed to configure or start is released
                    // here, since it was never stored in this.codec.
                    if (created != null && this.codec != created) {
                        try {
                            created.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    fallback = null;
                    error = e;
                }

                if (error != null) {
                    AppLogger.INSTANCE.warnWithCause("RaopPlayback", "RAOP AAC-ELD decoder unavailable", primaryError != null ? primaryError : error);
                    // releaseDecoder clears codec and codecType, so the next packet retries the
                    // whole decoder search.
                    this.releaseDecoder();
                }

                decoder = fallback;
            }
        }

        if (decoder == null) {
            // Without a decoder the packet is dropped.
            return;
        }

        // Draining first frees output buffers so an input buffer is more likely to be free for
        // this packet.
        this.drainDecoder(decoder, config);
        // A zero timeout keeps the worker from blocking; when no input buffer is free the packet
        // is silently dropped.
        int inputIndex = decoder.dequeueInputBuffer(0L);
        if (inputIndex >= 0) {
            ByteBuffer input = decoder.getInputBuffer(inputIndex);
            if (input != null) {
                input.clear();
                if (payload.length > input.remaining()) {
                    AppLogger.INSTANCE.warn("RaopPlayback", "RAOP AAC-ELD frame too large bytes=" + payload.length);
                    // An oversized frame is dropped, but the dequeued buffer is queued back empty
                    // so the codec does not lose an input slot.
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
                    return;
                }

                input.put(payload);
                // With an anchor, the time is the RTP distance from the anchor taken modulo 2^32
                // and read as signed, so wraparound maps to a small negative offset: anchor 1000
                // and packet 4294967000 give 4294966000, which becomes -1296 frames, and at 44100
                // Hz that is -29387 microseconds added to the anchor's time.
                RaopControlPacket timestamp = (RaopControlPacket) this.timing.element;
                long packetUs = packet.getShowAudioCodecIcon();
                long ptsUs;
                if (timestamp != null && rate > 0) {
                    // Signed 32-bit distance from the sync anchor, converted to microseconds.
                    long delta = packetUs - timestamp.getUri() & 4294967295L;
                    long signed = delta >= 2147483648L ? delta - 4294967296L : delta;
                    ptsUs = signed * 1000000L / (long) rate + timestamp.getShowAudioCodecIcon();
                } else {
                    // Without an anchor the packet's own timestamp is simply converted from frames
                    // to microseconds at the source rate.
                    ptsUs = packetUs * 1000000L / (long) rate;
                }

                decoder.queueInputBuffer(inputIndex, 0, payload.length, ptsUs, 0);
                // A second drain picks up output produced by this input, so decoding lags by as
                // few packets as possible.
                this.drainDecoder(decoder, config);
            } else {
                decoder.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
            }
        }
    }

    public final void drainDecoder(MediaCodec mediaCodec, AnnounceParams config) {
        MediaCodec decoder = mediaCodec;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        int outputIndex;
        // The loop runs until the codec reports no more output now (-1); other negative codes such
        // as a buffer-set change are skipped and the loop continues.
        while ((outputIndex = decoder.dequeueOutputBuffer(info, 0L)) != -1) {
            // -2 means the output format changed; it is only logged, since writePcm sizes the
            // track from the configuration.
            if (outputIndex == -2) {
                AppLogger.INSTANCE.info("RaopPlayback", "RAOP AAC-ELD output format=" + decoder.getOutputFormat());
            } else if (outputIndex >= 0 && outputIndex <= Integer.MAX_VALUE) {
                ByteBuffer output = decoder.getOutputBuffer(outputIndex);
                if (output != null && info.size > 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    // The PCM is copied out because the codec buffer is released right after,
                    // before writePcm has finished with the bytes.
                    byte[] pcm = new byte[info.size];
                    output.get(pcm);
                    // The codec's presentation time is passed as timestampUs, which enables the
                    // clock update in writePcm; seq is null because the decoder does not report
                    // it.
                    this.writePcm(pcm, config, info.presentationTimeUs, null);
                }

                // The buffer is returned without rendering because audio output goes through the
                // AudioTrack.
                decoder.releaseOutputBuffer(outputIndex, false);
            }
        }

    }

    public final void submitPacket(AudioPacket packet) {
        // Packets whose payload equals RaopConstants.ignoredPayload are dropped without any work.
        if (Arrays.equals(packet.getSubtitleContent(), RaopConstants.ignoredPayload)) {
        } else {
            // Each task captures the config current at submit time, so packets already queued keep
            // their config even if configure runs later.
            AnnounceParams config = (AnnounceParams) this.pendingConfig.get();
            if (config == null) {
            } else {
                try {
                    this.executor.execute(new ActionRunnable(this, packet, config, 14));
                } catch (RejectedExecutionException e) {
                    // Rejections are only counted; the packet is lost.
                    ++this.rejectedCount;
                }

            }
        }
    }

    public final void releaseDecoder() {
        // stop and release sit in separate try blocks so release still runs when stop throws on a
        // codec in a bad state.
        try {
            MediaCodec t = this.codec;
            if (t != null) {
                t.stop();
            }
        } catch (Throwable e) {
        }

        try {
            MediaCodec b = this.codec;
            if (b != null) {
                b.release();
            }
        } catch (Throwable e) {
        }

        this.codec = null;
        this.codecType = null;
    }

    public final void releaseAudioTrack() {
        // Each step is guarded on its own so a failure in pause or flush never skips release.
        try {
            AudioTrack t = this.audioTrack;
            if (t != null) {
                t.pause();
            }
        } catch (Throwable e) {
        }

        try {
            AudioTrack t = this.audioTrack;
            if (t != null) {
                t.flush();
            }
        } catch (Throwable e) {
        }

        try {
            AudioTrack t = this.audioTrack;
            if (t != null) {
                t.release();
            }
        } catch (Throwable e) {
        }

        // Every value derived from the old track is reset, so the next writePcm builds a fresh
        // track with a fresh frame count, underrun baseline and resampler.
        this.audioTrack = null;
        this.trackConfig = null;
        this.writtenFrames = 0L;
        this.bufferFrames = 0;
        this.bufferCapacity = 0;
        this.lastUnderrunCount = 0;
        this.underrunBaselineSet = false;
        this.outputRate = 0;
        this.minBufferFrames = 0;
        this.resampleState = null;
    }

    public final void flush() {
        // Same sequence as close but without shutdown, so the executor keeps accepting work once
        // configure sets a new config.
        this.pendingConfig.set(null);
        BlockingQueue q = this.executor.getQueue();
        q.clear();
        this.executor.execute(new FlushTask(this, 1));
    }

    public final void writePcm(byte[] pcm, AnnounceParams config, Long timestampUs, Integer seq) {
        AirPlayAudioFormat currentConfig = this.trackConfig;
        AudioTrack track = this.audioTrack;
        // The track is reused only if it matches the config's rate, channels and frames per packet
        // and is still in state 1 (STATE_INITIALIZED); any mismatch rebuilds it.
        if (track == null || currentConfig == null || currentConfig.getContentLength() != config.getServerIndex() || currentConfig.getRaopPort() != config.isActive() || currentConfig.getLogLevel() != config.getKeepFullQueue() || track.getState() != 1) {
            track = null;
        }

        if (track == null) {
            this.releaseAudioTrack();
            int nativeOutputRate;
            try {
                // Stream type 3 is STREAM_MUSIC; if the native rate cannot be read, the source
                // rate is used.
                nativeOutputRate = AudioTrack.getNativeOutputSampleRate(3);
            } catch (Throwable e) {
                nativeOutputRate = config.getServerIndex();
            }

            // A getChunkDurationMs value of 8 marks the ultra-low-latency mode; only then may the
            // device's native rate replace the source rate, and only on API 26 and up within 8000
            // to 192000 Hz.
            boolean explicitUltraLowLatencyPlayout = config.getChunkDurationMs() == 8;
            int sourceRate = config.getServerIndex();
            boolean nativeRateAllowed = explicitUltraLowLatencyPlayout && Build.VERSION.SDK_INT >= 26;
            int outputRate;
            if (nativeRateAllowed && 8000 <= nativeOutputRate && nativeOutputRate < 192001) {
                outputRate = nativeOutputRate;
            } else {
                outputRate = sourceRate > 0 ? sourceRate : 1;
            }

            List<RateCandidate> candidates = new ArrayList<>(10);
            // A native-rate candidate marked gaming and low-latency is tried first only when its
            // rate differs from the source; the source-rate candidate follows as the fallback.
            if (explicitUltraLowLatencyPlayout && outputRate != config.getServerIndex()) {
                candidates.add(new RateCandidate(outputRate, true, true));
            }

            candidates.add(new RateCandidate(config.getServerIndex(), explicitUltraLowLatencyPlayout && outputRate == config.getServerIndex(), false));
            // 16-bit samples take 2 bytes per channel; a channel count of zero or less is treated
            // as 1.
            this.bytesPerFrame = (config.isActive() > 0 ? config.isActive() : 1) * 2;

            // The first candidate that yields a usable track wins.
            RaopAudioTrack selected = null;
            for (RateCandidate candidate : candidates) {
                if (selected != null) {
                    continue;
                }

                // Mask 4 is CHANNEL_OUT_MONO and 12 is CHANNEL_OUT_STEREO; any channel count other
                // than 1 is played as stereo.
                int channelMask = config.isActive() == 1 ? 4 : 12;
                int minimumBytes = AudioTrack.getMinBufferSize(candidate.getServerIndex(), channelMask, 2);
                RaopAudioTrack opened;
                // A non-positive minimum size means the platform rejects this rate and channel
                // mask, so the candidate is skipped.
                if (minimumBytes <= 0) {
                    opened = null;
                } else {
                    int divisor = config.getServerIndex();
                    // Samples per packet are scaled to the candidate rate and rounded up: 480
                    // frames at 44100 Hz into 48000 Hz gives 23084099 / 44100 = 523.
                    long scaledSamples = (long) config.getKeepFullQueue() * candidate.getServerIndex() + divisor - 1L;
                    if (divisor < 1) {
                        divisor = 1;
                    }

                    int outputSamplesPerPacket = (int) (scaledSamples / divisor);
                    if (outputSamplesPerPacket < 1) {
                        outputSamplesPerPacket = 1;
                    }

                    boolean isQdOrLater = Build.VERSION.SDK_INT >= 24;
                    // A first sizing assumes no low-latency grant; it sets the capacity the track
                    // is built with, as its getMaxEffectiveLatencyMs value times bytesPerFrame.
                    BufferSizing initialSizing = RaopPlaybackKt.computeBufferSizing(minimumBytes, candidate.getServerIndex(), this.bytesPerFrame, outputSamplesPerPacket, isQdOrLater, false);
                    int initialCapacityBytes = initialSizing.getMaxEffectiveLatencyMs() * this.bytesPerFrame;
                    AudioAttributes.Builder attributes = new AudioAttributes.Builder()
                            .setUsage(candidate.getGaming() ? AudioAttributes.USAGE_GAME : AudioAttributes.USAGE_MEDIA)
                            .setContentType(candidate.getGaming() ? AudioAttributes.CONTENT_TYPE_MOVIE : AudioAttributes.CONTENT_TYPE_MUSIC);
                    // FLAG_LOW_LATENCY is set only on API 24 and 25; from 26 the performance
                    // mode is requested instead.
                    if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 26) {
                        attributes.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
                    }

                    // Encoding 2 is ENCODING_PCM_16BIT and transfer mode 1 is MODE_STREAM, so PCM
                    // is pushed with write calls.
                    AudioTrack.Builder builder = new AudioTrack.Builder()
                            .setAudioAttributes(attributes.build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setSampleRate(candidate.getServerIndex())
                                    .setChannelMask(channelMask)
                                    .setEncoding(2)
                                    .build())
                            .setBufferSizeInBytes(initialCapacityBytes)
                            .setTransferMode(1);
                    if (Build.VERSION.SDK_INT >= 26) {
                        try {
                            // Failure to request the performance mode is ignored; the grant is
                            // checked on the built track instead.
                            Sdk26Bridge.configurePerformanceMode(builder);
                        } catch (Throwable ignored) {
                        }
                    }

                    AudioTrack created;
                    try {
                        created = builder.build();
                    } catch (Throwable e) {
                        created = null;
                    }

                    if (created == null) {
                        opened = null;
                    } else if (created.getState() != 1) {
                        created.release();
                        opened = null;
                    } else {
                        boolean lowLatencyGranted;
                        if (Build.VERSION.SDK_INT >= 26) {
                            try {
                                // Performance mode 1 is PERFORMANCE_MODE_LOW_LATENCY; anything
                                // else, or any error, counts as not granted.
                                lowLatencyGranted = created.getPerformanceMode() == 1;
                            } catch (Throwable e) {
                                lowLatencyGranted = false;
                            }
                        } else {
                            lowLatencyGranted = false;
                        }

                        // Sizing is recomputed with the real grant, and its getPlayoutDelayMs
                        // value is used as the requested buffer size in frames.
                        BufferSizing adjustedSizing = RaopPlaybackKt.computeBufferSizing(minimumBytes, candidate.getServerIndex(), this.bytesPerFrame, outputSamplesPerPacket, isQdOrLater, lowLatencyGranted);
                        int requestedBufferFrames = adjustedSizing.getPlayoutDelayMs();
                        int effectiveFrames = requestedBufferFrames;
                        if (isQdOrLater) {
                            int actual;
                            try {
                                // setBufferSizeInFrames returns the size actually applied; a
                                // non-positive result falls back to asking the track, then to the
                                // requested value.
                                actual = created.setBufferSizeInFrames(requestedBufferFrames);
                            } catch (Throwable e) {
                                actual = -1;
                            }

                            if (actual > 0) {
                                effectiveFrames = actual;
                            } else {
                                try {
                                    effectiveFrames = created.getBufferSizeInFrames();
                                } catch (Throwable e) {
                                    effectiveFrames = requestedBufferFrames;
                                }
                            }
                        }

                        opened = new RaopAudioTrack(created, candidate, lowLatencyGranted, minimumBytes, initialCapacityBytes, effectiveFrames, adjustedSizing.getInitialBytes(), outputSamplesPerPacket);
                    }
                }

                if (opened != null) {
                    // A native-rate candidate that did not get the low-latency path is released so
                    // the next, source-rate candidate can be tried.
                    if (candidate.getLowLatency() && !opened.getLowLatencyGranted()) {
                        opened.getTrack().release();
                        AppLogger.INSTANCE.info("RaopPlayback", "RAOP native low-latency path unavailable outputRate=" + candidate.getServerIndex() + "; falling back to source rate");
                    } else {
                        selected = opened;
                    }
                }
            }

            if (selected != null) {
                track = selected.getTrack();
                outputRate = selected.getProfile().getServerIndex();
                // Volume is applied before play so the first audio already plays at the stored
                // level.
                track.setVolume(this.volume);
                track.play();
                this.audioTrack = track;
                this.trackConfig = new AirPlayAudioFormat(config.getServerIndex(), outputRate, config.isActive(), config.getKeepFullQueue());
                this.writtenFrames = 0L;
                this.outputRate = outputRate;
                this.minBufferFrames = selected.getOutputSamplesPerPacket();
                // A resampler starts at frame zero whenever the output rate differs from the
                // source.
                this.resampleState = (outputRate != config.getServerIndex()) ? new PcmBuffer(config.getServerIndex(), outputRate, config.isActive()) : null;
                this.bufferFrames = selected.getEffectiveFrames();
                this.bufferCapacity = selected.getMaximumFrames();
                int initialUnderruns;
                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        initialUnderruns = track.getUnderrunCount();
                    } catch (Throwable e) {
                        initialUnderruns = 0;
                    }
                } else {
                    initialUnderruns = 0;
                }

                this.lastUnderrunCount = initialUnderruns;
                // The baseline is retaken later in writePcm, after half a second of audio, so
                // underruns from start-up do not count.
                this.underrunBaselineSet = false;
                AppLogger.INSTANCE.info("RaopPlayback", "RAOP AudioTrack started sourceRate=" + config.getServerIndex()
                        + " outputRate=" + outputRate + " channels=" + config.isActive()
                        + " usage=" + (selected.getProfile().getGaming() ? "game" : "media")
                        + " lowLatency=" + selected.getLowLatencyGranted()
                        + " minBuffer=" + selected.getMinimumBytes()
                        + " capacityBytes=" + selected.getCapacityBytes()
                        + " effectiveFrames=" + selected.getEffectiveFrames()
                        + " effectiveMs=" + (selected.getEffectiveFrames() * 1000L / (outputRate < 1 ? 1 : outputRate)));
            }
        }

        if (track == null) {
            return;
        }

        byte[] outputPcm;
        PcmBuffer resampler = this.resampleState;
        if (resampler == null) {
            outputPcm = pcm;
        } else {
            // getMaximumLatencyMs is the channel count here, getLogLevel the input rate and
            // getServerIndex the target rate, as passed to the PcmBuffer constructor.
            int channelCount = resampler.getMaximumLatencyMs();
            int bytesPerFrame = channelCount * 2;
            // Trailing bytes that do not fill a whole frame are ignored.
            int frameCount = pcm.length / bytesPerFrame;
            if (frameCount == 0) {
                outputPcm = new byte[0];
            } else {
                int inputRate = resampler.getLogLevel();
                int targetRate = resampler.getServerIndex();
                if (inputRate == targetRate) {
                    // Equal rates need no interpolation; the data is only cut to whole frames.
                    outputPcm = Arrays.copyOf(pcm, frameCount * bytesPerFrame);
                } else {
                    // The output size counts output frames whose time falls at or before the last
                    // input frame: getUriPlayCount is the next source frame index and
                    // getCapacityBytes the next output frame index.
                    long sourceEnd = resampler.getUriPlayCount() + frameCount - 1L;
                    long destinationEnd = sourceEnd * targetRate / inputRate;
                    long nextOutput = resampler.getCapacityBytes();
                    outputPcm = new byte[(destinationEnd >= nextOutput ? (int) (destinationEnd - nextOutput + 1L) : 0) * bytesPerFrame];
                    short[] currentFrame = new short[channelCount];
                    int writeOffset = 0;

                    for (int frame = 0; frame < frameCount; ++frame) {
                        int inputOffset = frame * bytesPerFrame;

                        for (int channel = 0; channel < channelCount; ++channel) {
                            int inputIndex = channel * 2 + inputOffset;
                            // Each sample is little-endian signed 16-bit; the high byte's sign
                            // extension gives the sign.
                            currentFrame[channel] = (short) (pcm[inputIndex] & 255 | pcm[inputIndex + 1] << 8);
                        }

                        long sourceIndex = resampler.getUriPlayCount();
                        // The very first frame is copied into the previous-frame slot, so output
                        // zero equals source frame zero rather than a blend with silence.
                        if (!resampler.getShowBranchesOption()) {
                            System.arraycopy(currentFrame, 0, resampler.getPackageName(), 0, channelCount);
                            resampler.setShowBranchesOption(true);
                        }

                        // Times are compared in common units, source index times target rate
                        // against output index times input rate, so no fractions are needed;
                        // output frames are emitted while their time is not after the current
                        // source frame.
                        long targetUnit = sourceIndex * targetRate;
                        while (true) {
                            long outputUnit = resampler.getCapacityBytes() * inputRate;
                            if (outputUnit > targetUnit) {
                                break;
                            }

                            double fraction;
                            if (sourceIndex == 0L) {
                                fraction = 0.0D;
                            } else {
                                // fraction is the output's position between source frames s-1 and
                                // s: at 44100 to 48000 Hz, output 1 against source 1 gives (44100
                                // - 0) / 48000 = 0.91875.
                                fraction = (double) (outputUnit - (sourceIndex - 1L) * targetRate) / targetRate;
                            }

                            // Linear interpolation between the previous and the current source frame.
                            short[] previousFrame = resampler.getPackageName();
                            for (int channel = 0; channel < channelCount; ++channel) {
                                short previous = previousFrame[channel];
                                int sample = (int) Math.round((currentFrame[channel] - previous) * fraction + previous);
                                // Rounding can step just outside the 16-bit range, so the value is
                                // clamped before the two bytes are stored.
                                sample = Math.max(-32768, Math.min(32767, sample));
                                outputPcm[writeOffset] = (byte) sample;
                                outputPcm[writeOffset + 1] = (byte) (sample >> 8);
                                writeOffset += 2;
                            }

                            resampler.setCapacityBytes(resampler.getCapacityBytes() + 1L);
                        }

                        // The current frame becomes the previous one for the next step, and this
                        // state carries over between calls so packet edges join smoothly.
                        System.arraycopy(currentFrame, 0, resampler.getPackageName(), 0, channelCount);
                        resampler.setUriPlayCount(resampler.getUriPlayCount() + 1L);
                    }
                }
            }
        }

        if (outputPcm.length == 0) {
            return;
        }

        int renderRate = this.outputRate > 0 ? this.outputRate : config.getServerIndex();
        // The backlog is frames written minus the playback head, where the head is read as an
        // unsigned 32-bit count; at 48000 Hz, 10560 pending frames reach the 220 ms limit.
        long maximumLatencyMs = Math.max(this.writtenFrames - (track.getPlaybackHeadPosition() & 4294967295L), 0L) * 1000L / (long) (renderRate > 0 ? renderRate : 1);
        // A backlog of 220 ms or more is dropped to keep latency low; writtenFrames is set to the
        // head so the backlog reads as zero, and the clock state is reset because the old mapping
        // no longer holds.
        if (maximumLatencyMs >= 220L) {
            try {
                track.pause();
            } catch (Throwable ignored) {
            }

            try {
                track.flush();
            } catch (Throwable ignored) {
            }

            this.writtenFrames = track.getPlaybackHeadPosition() & 4294967295L;
            CastNetUtils.INSTANCE.resetSyncState();

            try {
                track.play();
            } catch (Throwable ignored) {
            }

            AppLogger.INSTANCE.warn("RaopPlayback", "RAOP audio backlog flushed pendingMs=" + maximumLatencyMs);
        }

        // The count before this write marks the first frame of this packet, which the clock update
        // below times.
        long writtenFramesBeforePacket = this.writtenFrames;
        int bytesWritten = 0;

        int written;
        for (; bytesWritten < outputPcm.length; bytesWritten += written) {
            // Mode 0 is WRITE_BLOCKING; a zero or negative result stops the loop, and only the
            // bytes written are counted.
            written = track.write(outputPcm, bytesWritten, outputPcm.length - bytesWritten, 0);
            if (written <= 0) {
                break;
            }
        }

        this.writtenFrames += (long) bytesWritten / (long) (this.bytesPerFrame > 0 ? this.bytesPerFrame : 1);
        int growthFrames = this.minBufferFrames;
        // Underrun checks run only on API 24 and up, and only once half a second of frames has
        // been written.
        if (Build.VERSION.SDK_INT >= 24 && this.writtenFrames >= (renderRate > 0 ? renderRate : 1) / 2L) {
            Integer underrunCount;
            try {
                underrunCount = track.getUnderrunCount();
            } catch (Throwable e) {
                underrunCount = null;
            }

            if (underrunCount != null) {
                int currentUnderruns = underrunCount;
                if (!this.underrunBaselineSet) {
                    this.lastUnderrunCount = currentUnderruns;
                    this.underrunBaselineSet = true;
                } else {
                    int newBufferFrames = this.bufferFrames;
                    int newCapacity = this.bufferCapacity;
                    // With no new underruns newCapacity equals bufferFrames, so no resize happens;
                    // the stored count is updated either way.
                    if (currentUnderruns <= this.lastUnderrunCount) {
                        newCapacity = newBufferFrames;
                    } else {
                        // Grow by one packet after a new underrun, capped at the track capacity.
                        int requestedFrames = newBufferFrames + (growthFrames > 0 ? growthFrames : 1);
                        if (requestedFrames <= newCapacity) {
                            newCapacity = requestedFrames;
                        }
                    }

                    this.lastUnderrunCount = currentUnderruns;
                    if (newCapacity > newBufferFrames) {
                        int actual;
                        try {
                            actual = track.setBufferSizeInFrames(newCapacity);
                        } catch (Throwable e) {
                            actual = -1;
                        }

                        if (actual > 0) {
                            this.bufferFrames = actual;
                            AppLogger.INSTANCE.warn("RaopPlayback", "RAOP audio buffer increased after underrun count=" + currentUnderruns + " effectiveFrames=" + actual + " effectiveMs=" + (actual * 1000L / (renderRate > 0 ? renderRate : 1)));
                        }
                    }
                }
            }
        }

        // The clock is updated only for decoded audio in the ultra-low-latency mode and only while
        // a sync anchor is present.
        if (timestampUs != null && config.getChunkDurationMs() == 8 && (RaopControlPacket) this.timing.element != null) {
            AudioTimestamp androidTimestamp = new AudioTimestamp();
            long measuredDacTimeNanos;
            if (track.getTimestamp(androidTimestamp) && androidTimestamp.nanoTime > 0L) {
                // The DAC time of this packet's first frame is extrapolated from the platform
                // timestamp: with 9600 frames written before, frame position 4800 and 48000 Hz, it
                // plays 100 ms after the timestamp's nanoTime.
                measuredDacTimeNanos = (writtenFramesBeforePacket - androidTimestamp.framePosition) * 1000000000L / (long) (renderRate > 0 ? renderRate : 1) + androidTimestamp.nanoTime;
            } else {
                long bufferedFramesForClock = Math.max(writtenFramesBeforePacket - (track.getPlaybackHeadPosition() & 4294967295L), 0L);
                // Without a valid timestamp, the time is estimated from the buffered frames plus
                // the current time plus 20 ms.
                measuredDacTimeNanos = bufferedFramesForClock * 1000000000L / (long) (renderRate > 0 ? renderRate : 1) + System.nanoTime() + 20000000L;
            }

            CastNetUtils syncState = CastNetUtils.INSTANCE;
            long mediaTimeUs = timestampUs;
            long updateNanos = System.nanoTime();
            // The three bases are updated together while holding the CastNetUtils instance lock so
            // readers using that lock never see a mixed set.
            synchronized (syncState) {
                if (mediaTimeUs > 0L && measuredDacTimeNanos > 0L) {
                    long normalizedUs = CastNetUtils.nearestEpochTime(mediaTimeUs);
                    Long lastMediaTimeUs = CastNetUtils.syncLocalBase;
                    Long lastDacTimeNanos = CastNetUtils.syncRemoteBase;
                    if (lastMediaTimeUs != null && lastDacTimeNanos != null) {
                        // Move only an eighth of the way towards small deviations from the predicted DAC time.
                        long predictedNanos = (normalizedUs - lastMediaTimeUs) * 1000L + lastDacTimeNanos;
                        long deviation = measuredDacTimeNanos - predictedNanos;
                        if (Math.abs(deviation) < 100000000L) {
                            // Deviations under 100 ms are smoothed: a measurement 8 ms off the
                            // prediction moves the base by 1 ms, while larger jumps are taken in
                            // full.
                            measuredDacTimeNanos = predictedNanos + deviation / 8L;
                        }
                    }

                    CastNetUtils.syncLocalBase = normalizedUs;
                    CastNetUtils.syncRemoteBase = measuredDacTimeNanos;
                    CastNetUtils.syncElapsedBase = updateNanos;
                }
            }
        }

        long writeCount = this.frameCount + 1L;
        this.frameCount = writeCount;
        // Only the first three writes and every 512th one are logged to keep the log small.
        if (writeCount <= 3L || writeCount % 512L == 0L) {
            String seqText = seq != null ? " seq=" + seq.intValue() : null;
            AppLogger.INSTANCE.info("RaopPlayback", "RAOP PCM written" + (seqText == null ? "" : seqText)
                    + " bytes=" + bytesWritten + " frames=" + this.frameCount
                    + " pendingMs=" + Math.max(this.writtenFrames - (track.getPlaybackHeadPosition() & 4294967295L), 0L) * 1000L / (renderRate > 0 ? renderRate : 1));
        }
    }
}
