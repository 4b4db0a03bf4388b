/*
 * Runs one of two posted jobs chosen by kind. Kind 0 guards a playback stop: if the
 * MediaPlaybackActivity is gone it runs the deferred action, otherwise it stops playback only when
 * the session id and command revision captured at posting still match. Kind 1 carries one mirrored
 * access unit through the MirrorPlayback pipeline. That means session checks, prepending codec
 * config to keyframes, deriving a strictly increasing timestamp and detecting the frame rate. It
 * then either caches the frame while no decoder exists or submits it to the decoder, reading and
 * updating MirrorPlayback static state along the way.
 */
package app.core;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.jvm.functions.Function0;

/**
 * The kind selects the task: 0 closes a player, 1 feeds a mirrored frame.
 */
public final class RunnableTask2 implements Runnable {

    public final int kind;

    public final Object target;

    public final Object payload;

    public final long timestamp;


    public RunnableTask2(Object obj, Object obj2, long j, int i) {

        this.kind = i;

        this.target = obj;

        this.payload = obj2;

        this.timestamp = j;
    }


    /**
     * Builds a kind 1 task with sessionId in payload and the frame in target, which is where run
     * reads them for kind 1.
     */
    public RunnableTask2(String sessionId, ParsedFrame frame, long j) {

        this.kind = 1;

        this.payload = sessionId;

        this.target = frame;

        this.timestamp = j;
    }


    @Override
    public final void run() {

        switch (this.kind) {

            case 0:

                DeferredAction deferredAction = (DeferredAction) this.target;

                String expectedSessionId = (String) this.payload;

                long adjustedRevision = this.timestamp;

                MediaPlaybackActivity activity = (MediaPlaybackActivity) SessionState.currentRef.get();

                // With no live activity, the deferred action runs in place of the stop.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {

                    deferredAction.invoke();

                } else {

                    MediaUtil.checkParameterNotNull(expectedSessionId, "expectedSessionId");

                    String currentSessionId = activity.sessionId;

                    boolean sessionMatches = MediaUtil.objectsEqual(currentSessionId, expectedSessionId);

                    long currentRevision = activity.commandRevision;

                    boolean revisionMatches = adjustedRevision == currentRevision;

                    // A stop request posted for an older session or revision is dropped, so it
                    // cannot undo a newer command, and in that case the deferred action does not
                    // run either.
                    if (sessionMatches && revisionMatches) {

                        activity.stopPlayback();
                    }
                }
                break;

            case 1:

                String sessionId = (String) this.payload;

                ParsedFrame accessUnit = (ParsedFrame) this.target;

                long frameMetadata = this.timestamp;

                // Frames for a session other than the current mirror session, or for one the
                // registry no longer reports as active, are dropped without logging.
                boolean isSameSession = MediaUtil.objectsEqual(MirrorPlayback.sessionKey, sessionId);

                if (isSameSession) {

                    boolean isActiveSession = SessionRegistry.INSTANCE.isActive(sessionId);

                    if (isActiveSession) {

                        VideoDecoder frameSink = MirrorPlayback.decoder;

                        byte[] codecConfig = MirrorPlayback.codecConfig;

                        byte[] sampleData = null;

                        boolean isKeyFrame = false;

                        boolean needsConfig = false;

                        // Pending codec config is attached only to a keyframe. Other frames pass
                        // through unchanged and leave the config pending.
                        if (codecConfig != null) {

                            boolean isKey = accessUnit.isKeyFrame();

                            if (isKey) {

                                isKeyFrame = true;
                            }
                        }

                        if (isKeyFrame) {

                            byte[] annexB = accessUnit.annexB;

                            // The config bytes go first, followed by the keyframe's Annex B data.
                            sampleData = ArrayUtil.concat(codecConfig, annexB);

                            needsConfig = true;

                        } else {

                            sampleData = accessUnit.annexB;
                        }

                        MirrorFrameSink clock = MirrorPlayback.frameSink;

                        // The upper 32 bits are whole seconds, the lower 32 bits a binary fraction of a second.
                        long sourcePtsUs = (frameMetadata >>> 32) * 1000000L + ((frameMetadata & 0xFFFFFFFFL) * 1000000L >>> 32);

                        Long displayAnchorUs = null;

                        // A derived time of 0 or less counts as missing and falls back to the
                        // clock's time source. Example: 0x00000002_80000000 gives 2 × 1,000,000 +
                        // (0x80000000 × 1,000,000 >>> 32) = 2,500,000 µs. The fraction product
                        // stays below 2^52, so it cannot overflow.
                        if (sourcePtsUs > 0) {

                            displayAnchorUs = sourcePtsUs;
                        }

                        long timestampUs;

                        if (displayAnchorUs != null) {

                            timestampUs = displayAnchorUs;
                        } else {

                            Function0 source = (Function0) clock.timeSource;

                            long baseVal = ((Number) source.invoke()).longValue();

                            timestampUs = baseVal;
                        }

                        long lastUs = clock.lastTimestampUs;

                        // Keep timestamps strictly increasing.
                        if (lastUs != Long.MIN_VALUE) {

                            // Example: if the last timestamp is 1,000 µs, a frame computed at 900
                            // µs is sent as 1,001 µs. Long.MIN_VALUE marks that no frame has been
                            // stamped yet.
                            timestampUs = Math.max(timestampUs, lastUs + 1L);
                        }

                        clock.lastTimestampUs = timestampUs;

                        CastNetUtils.INSTANCE.recordServerTime(timestampUs);

                        MirrorSessionGuard cadenceTracker = MirrorPlayback.sessionLock;

                        Long previousTimestampUs = (Long) cadenceTracker.lastTimestampUs;

                        cadenceTracker.lastTimestampUs = timestampUs;

                        Float qualifiedRefreshInterval = null;

                        if (previousTimestampUs != null) {

                            // Only intervals from 4,000 µs up to 100,000 µs (250 down to 10 frames
                            // per second) enter the window. Any other interval, and the very first
                            // frame, yields no rate update, but the stored previous timestamp is
                            // still replaced.
                            long sourceFrameIntervalUs = timestampUs - previousTimestampUs;

                            if (sourceFrameIntervalUs < 4000L || sourceFrameIntervalUs >= 100001L) {

                                qualifiedRefreshInterval = null;

                            } else {

                                Long refreshInterval = sourceFrameIntervalUs;

                                LogEntryQueue intervalWindow = (LogEntryQueue) cadenceTracker.intervals;

                                intervalWindow.addLast(refreshInterval);

                                // The oldest intervals are removed until the window holds at most
                                // maxSamples.
                                while (true) {

                                    int n = intervalWindow.size;

                                    int trimmedWindow = cadenceTracker.maxSamples;

                                    if (n <= trimmedWindow) {

                                        break;
                                    }

                                    intervalWindow.removeFirst();
                                }

                                int f = intervalWindow.size;

                                // No rate is reported until at least minSamples intervals are in
                                // the window.
                                if (f < cadenceTracker.minSamples) {

                                    qualifiedRefreshInterval = null;

                                } else {

                                    List snapshot = CollectionUtil.snapshot(intervalWindow);

                                    // The element at index size/2 of the snapshot is taken as the
                                    // median interval.
                                    Number medianRefreshInterval = (Number) snapshot.get(snapshot.size() / 2);

                                    // Example: an interval of 16,667 µs gives about 60.0 Hz.
                                    float measuredRate = 1000000.0f / medianRefreshInterval.longValue();

                                    Float reportedRefreshRate = cadenceTracker.reportedRate;

                                    // The first measured rate is always reported. After that, a
                                    // rate is reported only if it is more than 0.5 Hz above the
                                    // last reported rate, so a falling rate never updates
                                    // frameRate.
                                    if (reportedRefreshRate == null) {

                                        cadenceTracker.reportedRate = Float.valueOf(measuredRate);

                                        qualifiedRefreshInterval = Float.valueOf(measuredRate);

                                    } else if (measuredRate > 0.5f + reportedRefreshRate) {

                                        cadenceTracker.reportedRate = Float.valueOf(measuredRate);

                                        qualifiedRefreshInterval = Float.valueOf(measuredRate);

                                    } else {

                                        qualifiedRefreshInterval = null;
                                    }
                                }
                            }
                        }

                        if (qualifiedRefreshInterval != null) {

                            float newRate = qualifiedRefreshInterval.floatValue();

                            MirrorPlayback.frameRate = newRate;

                            AppLogger.w("MirrorPlayback", "[DEBUG-AIRPLAY-CADENCE] sourceFrameRate=" + newRate + "Hz");

                            // The update is posted, so it is handled on the main handler's thread
                            // rather than on this one.
                            MirrorPlayback.mainHandler.post(new FrameRateUpdate(newRate));
                        }

                        if (frameSink == null) {

                            // No decoder yet: buffer frames starting from a keyframe.

                            GopCache gopCache = MirrorPlayback.gopCache;

                            boolean isKeyframe = accessUnit.isKeyFrame();

                            MediaUtil.checkParameterNotNull(sampleData, "data");

                            int frameSize = sampleData.length;

                            if (isKeyframe) {

                                // A keyframe starts a new group, so anything cached before it is
                                // discarded.
                                gopCache.reset();
                            }

                            // Empty frames, and frames larger than 12,582,912 bytes (12 MiB),
                            // clear the cache and fall through to the waiting path.
                            if (frameSize == 0) {

                                gopCache.reset();

                            } else if (frameSize > 12582912) {

                                gopCache.reset();

                            } else {

                                if (isKeyframe) {

                                    gopCache.active = true;
                                }

                                // Until a keyframe sets active, frames are not cached and go to
                                // the waiting path.
                                if (gopCache.active) {

                                    LogEntryQueue cacheQueue = gopCache.frames;

                                    int cacheSize = cacheQueue.size;

                                    // If the cache already holds 120 frames, or this frame would
                                    // push its total past 12 MiB, the cache is cleared and the
                                    // frame is counted as waiting.
                                    if (cacheSize >= 120) {

                                        gopCache.reset();

                                    } else {

                                        int currentBytes = gopCache.bytes;

                                        if (frameSize + currentBytes > 12582912) {

                                            gopCache.reset();

                                        } else {

                                            // The data is copied before caching, so later writes
                                            // to the source array do not reach the cached frame.
                                            byte[] copiedData = Arrays.copyOf(sampleData, sampleData.length);

                                            MediaUtil.checkNotNullNamed(copiedData, "copyOf(...)");

                                            CachedFrame sample = new CachedFrame(timestampUs, copiedData);

                                            cacheQueue.addLast(sample);

                                            gopCache.bytes += frameSize;

                                            // Once the keyframe carrying the config is cached, the
                                            // pending config is cleared so it is not prepended
                                            // again.
                                            if (needsConfig) {

                                                MirrorPlayback.codecConfig = null;
                                            }

                                            // Returns here so a cached frame is not counted as
                                            // waiting.
                                            MirrorPlayback.tryConfigureDecoder();

                                            return;
                                        }
                                    }
                                }
                            }

                            AtomicLong atomicCount = MirrorPlayback.acceptedCount;

                            long waitingCount = atomicCount.incrementAndGet();

                            // Logs the first three waiting frames and then every 120th.
                            if ((waitingCount <= 3) || (waitingCount % 120 == 0)) {

                                String tag4 = "MirrorPlayback";

                                String description = accessUnit.describe();

                                AppLogger.w(tag4, "Waiting for a startup keyframe count=" + waitingCount + " " + description);
                            }

                            // The recovery hook runs on the first waiting frame and on every
                            // 120th. Without a hook, the request is logged as false.
                            if ((waitingCount == 1) || (waitingCount > 0L && waitingCount % 120L == 0L)) {

                                kotlin.jvm.functions.Function0 recoveryHook = MirrorPlayback.statsSink;

                                boolean recoveryRequested = false;

                                if (recoveryHook != null) {

                                    Boolean recoveryResult = (Boolean) recoveryHook.invoke();

                                    recoveryRequested = recoveryResult;
                                }

                                AppLogger.i("MirrorPlayback",
                                        "Mirror startup recovery requested=" + recoveryRequested + " waitingFrames=" + waitingCount);
                            }

                        } else {

                            // Pending config is cleared only when the frame that carried it was
                            // queued, so a rejected keyframe leaves the config for the next
                            // keyframe.
                            boolean frameQueued = MirrorPlayback.submitFrame(frameSink, sampleData, timestampUs, sessionId);

                            boolean configConsumed = false;

                            if (frameQueued) {

                                if (needsConfig) {

                                    configConsumed = true;
                                }
                            }

                            if (configConsumed) {

                                MirrorPlayback.codecConfig = null;
                            }
                        }
                    }
                }
                break;

        }
    }

}
