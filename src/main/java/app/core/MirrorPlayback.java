/*
 * Decodes incoming screen-mirror video onto a Surface through one shared decoder, keeping all
 * state in static fields. onFrame filters and counts each frame, can wait for the decode queue to
 * empty, and hands the frame to a single-thread executor. submitFrame paces a frame against a
 * synced clock, pushes it into the decoder and feeds output counts to recordOutput.
 * tryConfigureDecoder builds the decoder only once a valid surface, a codec config and cached GOP
 * frames all exist, then replays those frames. Every wait rechecks that sessionKey still names the
 * same active session, so switching or ending the session stops work in progress.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All state is static and shared; INSTANCE is what the mirror stream hands frames to.
 */
public final class MirrorPlayback {
    public static final AtomicLong acceptedCount;
    public static final MirrorFrameSink frameSink;
    public static final GopCache gopCache;
    /**
     * When true, onFrame waits for an empty decode queue and submitFrame skips its pacing delay.
     */
    public static volatile boolean lowLatency;
    public static final Handler mainHandler;
    public static VideoDecoder decoder;
    public static volatile CodecConfig config;
    /**
     * The session whose frames are accepted. Each loop compares it with the value captured on
     * entry, so a change made mid-wait aborts the work.
     */
    public static volatile String sessionKey;
    public static volatile Surface surface;
    public static volatile WeakReference surfaceRef;
    /**
     * Counts frames the decoder accepted in submitFrame. The periodic logs report it as accepted.
     */
    public static final AtomicLong decodedCount;
    public static final ThreadPoolExecutor decodeExecutor;
    public static volatile Float frameRate;
    public static final AtomicLong droppedCount;
    public static final AtomicLong receivedCount;
    public static final AtomicLong renderedCount;
    /**
     * Counts non-key H.264 frames that pass the check in onFrame. It is used only for logging.
     */
    public static final AtomicLong safeNonReferenceCount;
    /**
     * Number of frames that waited in onFrame, and the total wait time in nanoseconds.
     */
    public static final AtomicLong queueWaitEvents;
    public static final AtomicLong queueWaitNanos;
    /**
     * Lets only the first rendered output post the main-thread task.
     */
    public static final AtomicBoolean firstFrameSeen;
    public static final MirrorPlayback INSTANCE;
    public static final CadenceGate cadenceGate;
    public static final MirrorSessionGuard sessionLock;
    public static volatile kotlin.jvm.functions.Function0 statsSink;
    public static volatile ActionTask statsSource;
    /**
     * Used only when it lies within 20..240. Otherwise 60 is used for both the decoder rate and
     * the pacing.
     */
    public static volatile float targetFps = 60.0f;
    public static volatile int avSyncOffsetMs;
    public static byte[] codecConfig;

    public static void tryConfigureDecoder() {
        String str;
        Surface surface2 = surface;
        // A surface that is no longer valid is treated as absent, so nothing is configured.
        if (surface2 == null || !surface2.isValid()) {
            surface2 = null;
        }
        if (surface2 != null) {
            CodecConfig newConfig = config;
            // Returns when there is no config yet or a decoder already exists, so repeat calls
            // never replace a live decoder.
            if (newConfig == null || decoder != null) {
                return;
            }
            GopCache gop = gopCache;
            // Nothing happens until the GOP cache is active and holds frames, so a new decoder
            // always has frames to replay.
            if (gop.active && !gop.frames.isEmpty()) {
                // Codec ordinal 0 selects AVC and 1 selects HEVC. Any other codec throws.
                int i = newConfig.codec.ordinal();
                if (i == 0) {
                    str = "video/avc";
                } else if (i == 1) {
                    str = "video/hevc";
                } else {
                    throw new UnhandledStateException();
                }
                VideoDecoder decoder2 = new VideoDecoder(str, surface2, new Combiner(0), lowLatency);
                Integer num = newConfig.width;
                // Missing dimensions default to 1920x1080.
                int intValue = num != null ? num.intValue() : 1920;
                Integer num2 = newConfig.height;
                int heightValue = num2 != null ? num2.intValue() : 1080;
                float fps = targetFps;
                Float validFps = null;
                if (!Float.isInfinite(fps) && !Float.isNaN(fps) && 20.0f <= fps && fps <= 240.0f) {
                    validFps = fps;
                }
                // A targetFps of 30 passes 30, while 300 or NaN passes 60.
                if (decoder2.prepare(intValue, heightValue, newConfig.annexB, Preconditions.roundToInt(validFps != null ? validFps.floatValue() : 60.0f), newConfig.parameterSets)) {
                    // The decoder is published only after prepare succeeds. A failed one is
                    // released and decoder stays null, so a later call can try again.
                    decoder = decoder2;
                    // Zeroed each time a new decoder is configured.
                    acceptedCount.set(0L);
                    AppLogger.info("MirrorPlayback", "Mirror decoder configured " + newConfig.describe());
                    String str2 = sessionKey;
                    if (str2 != null) {
                        // The frames are copied before reset, so the cache is emptied while the
                        // copy is replayed in order.
                        List<CachedFrame> retired = Lists.toList(gop.frames);
                        gop.reset();
                        if (!retired.isEmpty()) {
                            AppLogger.info("MirrorPlayback", "Submitting startup GOP frames=" + retired.size());
                            for (CachedFrame cachedFrame : retired) {
                                // Replay stops at the first frame submitFrame rejects, for example
                                // after the session changed, but the decoder stays configured.
                                if (!submitFrame(decoder2, cachedFrame.data, cachedFrame.pts, str2)) {
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    decoder2.release();
                    AppLogger.warn("MirrorPlayback", "Mirror decoder configuration failed " + newConfig.describe());
                }
            }
        }
    }

    static {
        MirrorPlayback INSTANCE2 = new MirrorPlayback();
        INSTANCE = INSTANCE2;

        // One worker thread with a 16-slot queue runs decode tasks in arrival order. Tasks that
        // find the queue full go to DecodeRejectionHandler.
        ArrayBlockingQueue workQueue = new ArrayBlockingQueue(16);
        NamedThreadFactory threadFactory = new NamedThreadFactory(4);
        RejectedExecutionHandler rejectedHandler = new DecodeRejectionHandler();
        decodeExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue, threadFactory, rejectedHandler);

        acceptedCount = new AtomicLong(0L);
        decodedCount = new AtomicLong(0L);
        renderedCount = new AtomicLong(0L);
        droppedCount = new AtomicLong(0L);
        receivedCount = new AtomicLong(0L);
        safeNonReferenceCount = new AtomicLong(0L);
        queueWaitEvents = new AtomicLong(0L);
        queueWaitNanos = new AtomicLong(0L);
        firstFrameSeen = new AtomicBoolean(false);
        mainHandler = new Handler(Looper.getMainLooper());
        surfaceRef = new WeakReference(null);
        frameSink = new MirrorFrameSink(3);
        cadenceGate = new CadenceGate(23, false);

        MirrorSessionGuard lock = new MirrorSessionGuard();
        sessionLock = lock;

        gopCache = new GopCache();
    }

    public static void recordOutput(DecodeResult decodeResult) {
        int i = decodeResult.rendered;
        int i2 = decodeResult.dropped;
        // A drain that produced neither rendered nor dropped output changes no counter.
        if (i + i2 == 0) {
            return;
        }
        renderedCount.addAndGet(i);
        droppedCount.addAndGet(i2);
        // compareAndSet lets exactly one call post the task: the first with rendered output while
        // the flag is false.
        if (i > 0 && firstFrameSeen.compareAndSet(false, true)) {
            mainHandler.post(new PostedTask(6));
        }
    }

    public final void onFrame(ParsedFrame frame, long timestamp) {
        // Invalid frames, frames arriving with no session, and frames for an inactive session are
        // dropped before any counting.
        if (frame.valid) {
            String session = sessionKey;
            if (session != null) {
                if (SessionRegistry.store.isActive(session)) {
                    long variableSpeedMinutesElapsed = receivedCount.incrementAndGet();
                    Codec codec = frame.codec;
                    Codec codec2 = Codec.H264;
                    boolean isSafeNonRefIdrSlice = false;
                    // A non-key H.264 frame counts as safe when it only holds non-IDR slices with nal_ref_idc 0.
                    if (codec == codec2 && !frame.isKeyFrame()) {
                        ArrayList nalTypes = frame.nalTypes;
                        int size = nalTypes.size();
                        List nalRefInstances = frame.h264NalRefIdc;
                        // The scan runs only when both lists line up index by index. Otherwise the
                        // frame is not counted as safe.
                        if (size == nalRefInstances.size()) {
                            Iterator it = ArrayUtils.indices(nalTypes).iterator();
                            boolean isSafeNonRefIdrSlice2 = false;
                            while (true) {
                                if (!((IntProgressionIterator) it).hasNext) {
                                    isSafeNonRefIdrSlice = isSafeNonRefIdrSlice2;
                                    break;
                                }
                                int indexOf = ((IntIterator) it).nextInt();
                                int nalType = ((Number) nalTypes.get(indexOf)).intValue();
                                // Both breaks leave the result false, because it is copied only
                                // when the scan reaches the end. Types outside 1..5 are skipped.
                                // For example, types [9,1] with ref idc [0,0] count as safe, while
                                // [1,1] with idc [0,2] do not.
                                if (nalType == 1) {
                                    if (((Number) nalRefInstances.get(indexOf)).intValue() == 0) {
                                        isSafeNonRefIdrSlice2 = true;
                                    } else {
                                        break;
                                    }
                                } else if (1 <= nalType && nalType < 6) {
                                    break;
                                }
                            }
                        }
                    }
                    if (isSafeNonRefIdrSlice) {
                        safeNonReferenceCount.incrementAndGet();
                    }
                    // Every 300th received frame logs all counters.
                    if (variableSpeedMinutesElapsed % 300 == 0) {
                        AppLogger.warn("MirrorPlayback", "[DEBUG-AIRPLAY-CADENCE] received=" + variableSpeedMinutesElapsed + " safeNonReference=" + safeNonReferenceCount.get() + " queueWaitEvents=" + queueWaitEvents.get() + " queueWaitMs=" + (queueWaitNanos.get() / 1000000) + " accepted=" + decodedCount.get() + " rendered=" + renderedCount.get() + " surfaceDropped=" + droppedCount.get());
                    }
                    long nanoTime = System.nanoTime();
                    int waited = 0;
                    boolean proceed = false;
                    // In low-latency mode, wait until the decode queue is empty before handing over the frame.
                    while (true) {
                        // The wait also ends as soon as the session changes or ends. An interrupt
                        // ends it too, and the thread's interrupt status is restored.
                        if (MediaUtil.objectsEqual(sessionKey, session) && SessionRegistry.store.isActive(session)) {
                            if (lowLatency && decodeExecutor.getQueue().size() >= 1) {
                                try {
                                    Thread.sleep(1);
                                    // Marks that this frame waited, so the wait is added to the
                                    // stats below.
                                    waited = 1;
                                    continue;
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }
                        }
                        if (waited != 0) {
                            queueWaitEvents.incrementAndGet();
                            queueWaitNanos.addAndGet(System.nanoTime() - nanoTime);
                        }
                        // Rechecked after the wait, so a frame whose session ended meanwhile is
                        // not queued.
                        proceed = MediaUtil.objectsEqual(sessionKey, session) && SessionRegistry.store.isActive(session);
                        break;
                    }
                    if (proceed) {
                        // ThreadPoolExecutor.execute does not block. When all 16 slots are taken,
                        // it passes the task to the rejection handler.
                        decodeExecutor.execute(new RunnableTask2(session, frame, timestamp));
                    }
                }
            }
        }
    }

    public static void releaseDecoder() {
        VideoDecoder decoder2 = decoder;
        if (decoder2 != null) {
            decoder2.release();
        }
        decoder = null;
    }

    public static int setAvSyncOffset(int requestedMs) {
        // Rounds to the nearest 20 ms step, then clamps to -300..300. For example, 47 gives
        // round(2.35) = 2 and so 40, while 500 gives 25 * 20 = 500, clamped to 300.
        int ms = Ranges.clamp(Preconditions.roundToInt(((float) requestedMs) / ((float) 20)) * 20, -300, 300);
        avSyncOffsetMs = ms;
        // The clamped offset also goes to CastNetUtils as its clock offset, which
        // computeSyncedTime uses when pacing frames.
        CastNetUtils.INSTANCE.setClockOffset(ms);
        AppLogger.info("MirrorPlayback", "Mirror A/V sync video offsetMs=" + ms);
        return ms;
    }

    public static void setLowLatency(boolean enabled) {
        // Writes and logs only when the mode actually changes.
        if (lowLatency != enabled) {
            lowLatency = enabled;
            AppLogger.info("MirrorPlayback", "Mirror low-latency interaction mode enabled=" + enabled);
        }
    }

    public static boolean submitFrame(VideoDecoder videoDecoder, byte[] data, long pts, String session) {
        long delayedPts;
        while (true) {
            if (!MediaUtil.objectsEqual(sessionKey, session)) {
                return false;
            }
            if (!SessionRegistry.store.isActive(session)) {
                return false;
            }
            long nanoTime = System.nanoTime();
            Long delayedPts2 = CastNetUtils.INSTANCE.computeSyncedTime(pts, nanoTime);
            float fps = targetFps;
            // No pacing in low-latency mode, or when no synced time is available for this pts.
            if (lowLatency || delayedPts2 == null) {
                delayedPts = 0L;
            } else {
                Float validFps = fps;
                if (Float.isInfinite(fps) || Float.isNaN(fps) || !(20.0f <= fps) || !(fps <= 240.0f)) {
                    validFps = null;
                }
                // Two frame intervals in nanoseconds. At 60 fps this is 2e9 / 60 = 33,333,333 ns.
                long frameNanos = (long) (2.0E9 / (validFps != null ? validFps.floatValue() : 60.0f));
                // The target is capped at 80 ms ahead, then now and two frame intervals are
                // subtracted, and the result is clamped to 0..80 ms. A target 50 ms ahead at 60
                // fps gives 50 - 33.3 = 16.7 ms of delay.
                delayedPts = Ranges.clampLong(Ranges.coerceAtMost(delayedPts2.longValue(), 80000000L + nanoTime) - nanoTime - frameNanos, 0L, 80000000L);
            }
            if (delayedPts > 0) {
                // Sleep in steps of at most 5 ms, then re-check the session.
                long times = Ranges.coerceAtMost(delayedPts, 5000000L);
                try {
                    // Sleep takes milliseconds plus leftover nanoseconds. The outer loop then
                    // recomputes the delay from a fresh time, so 16.7 ms passes as 5, 5, 5 and
                    // about 1.7 ms steps, each behind a session check.
                    Thread.sleep(times / 1000000L, (int) (times % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On interrupt, the interrupt status is restored and the frame is rejected.
                    return false;
                }
            } else {
                while (true) {
                    if (!MediaUtil.objectsEqual(sessionKey, session)) {
                        return false;
                    }
                    if (!SessionRegistry.store.isActive(session)) {
                        return false;
                    }
                    // Only a decoder in the STARTED state takes input. Any other state rejects the
                    // frame at once.
                    if (((DecoderState) videoDecoder.state) == DecoderState.STARTED) {
                        // Output is drained before and after each push, and each drain's rendered
                        // and dropped counts go to recordOutput.
                        recordOutput(videoDecoder.drainLatest(0L, new ByteFormatLambda(26)));
                        if (VideoDecoder.push(videoDecoder, data, pts)) {
                            long accepted = decodedCount.incrementAndGet();
                            recordOutput(videoDecoder.drainLatest(0L, new ByteFormatLambda(26)));
                            // Logs the first three accepted frames and then every 300th.
                            if (accepted <= 3 || accepted % 300 == 0) {
                                AppLogger.info("MirrorPlayback", "Mirror decoder frames accepted=" + accepted + " pending=" + decodeExecutor.getQueue().size() + " outputRendered=" + renderedCount.get() + " outputDropped=" + droppedCount.get());
                            }
                            return true;
                        }
                        // A push the decoder refused is retried every 1 ms until it is accepted,
                        // the session changes or ends, or the thread is interrupted.
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e2) {
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    public final void stopMirrorSession() {
        SessionStore store = SessionRegistry.store;
        SessionStore store2 = SessionRegistry.store;
        SessionInfo head = store2.currentSession();
        CastProtocol protocol = head != null ? head.protocol : null;
        // Ends only an AirPlay screen-mirror session. A null head short-circuits on protocol, so
        // head.mediaType is never read.
        if (protocol == CastProtocol.AIRPLAY && head.mediaType == MediaType.SCREEN_MIRROR) {
            store2.remove(head.sessionId);
        }
    }
}
