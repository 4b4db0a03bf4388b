/*
 * Implements combine as a switch on kind. Kind 0 treats its two arguments as a frame time and a
 * render time in nanoseconds and, under the CastNetUtils lock, moves the shared correction
 * CastNetUtils.syncOffsetA against the measured sync error. Every other kind logs when a playback
 * session appears or goes away. Both branches return VoidResult.INSTANCE.
 */
package app.core;

public final class Combiner implements SuspendFunction {

   public Combiner(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object combine(Object first, Object second) {
      switch (this.kind) {
         case 0: {
            long frameTime = (Long) first;
            long renderNanos = (Long) second;
            // Calibration is skipped entirely in low-latency mode, where frames show on arrival.
            if (!MirrorPlayback.lowLatency) {
               CastNetUtils utils = CastNetUtils.INSTANCE;
               long nowNanos = System.nanoTime();
               // All sync fields are read and written while this thread holds the
               // CastNetUtils.INSTANCE monitor.
               synchronized (utils) {
                  Long localBase = CastNetUtils.syncLocalBase;
                  if (localBase != null) {
                     long templateLocalBase = localBase;
                     Long remoteBase = CastNetUtils.syncRemoteBase;
                     if (remoteBase != null) {
                        long remoteBaseValue = remoteBase;
                        // A sample counts only if its render time is positive and the sync base
                        // was set within the last 2 s (2,000,000,000 ns of System.nanoTime).
                        if (renderNanos > 0L && nowNanos - CastNetUtils.syncElapsedBase <= 2000000000L) {
                           // frameTime is offset from the local base and scaled by 1000 into
                           // nanoseconds, and then the remote base and video offset syncOffsetB
                           // are added to give the expected render time. The error is actual minus
                           // expected. Example: an error of +32,000,000 ns lowers the correction
                           // by 2,000,000 ns.
                           long syncError = renderNanos - ((frameTime - templateLocalBase) * 1000L + remoteBaseValue + CastNetUtils.syncOffsetB);
                           long correction = CastNetUtils.syncOffsetA;
                           // Moderate errors move the correction by 1/16, clamped to +/-120 ms.
                           CastNetUtils.syncOffsetA = Math.abs(syncError) <= 300000000L && Math.abs(syncError) > 2000000L
                                 ? RangeUtil.clamp(correction - syncError / 16L, -120000000L, 120000000L) : correction;
                           // syncSkew counts accepted samples, and every 1800th one is logged with
                           // its values converted to milliseconds.
                           if ((CastNetUtils.syncSkew += 1L) % 1800L == 0L) {
                              AppLogger.i("AirPlayAvSync", "Render calibration samples=" + CastNetUtils.syncSkew + " syncErrorMs=" + syncError / 1000000L + " correctionMs=" + CastNetUtils.syncOffsetA / 1000000L + " videoOffsetMs=" + CastNetUtils.syncOffsetB / 1000000L);
                           }
                        }
                     }
                  }
               }
            }
            return VoidResult.INSTANCE;
         }

         default: {
            SessionInfo previous = (SessionInfo) first;
            SessionInfo current = (SessionInfo) second;
            // A change from null to a session logs activation. A change away from a non-null
            // previous value logs only the release, even when a new session replaces it. Null to
            // null logs nothing.
            if (previous == null && current != null) {
               AppLogger.i("PlaybackSession", "Activated " + current.protocol + "/" + current.mediaType + " session=" + StringUtils.take(16, current.sessionId));
            } else if (previous != null) {
               AppLogger.i("PlaybackSession", "Released " + previous.protocol + "/" + previous.mediaType + " session=" + StringUtils.take(16, previous.sessionId));
            }
            return VoidResult.INSTANCE;
         }
      }
   }

   public final int kind;
}
