/*
 * Runnable that reschedules itself on the owning ReceiverSession's handler until the session is
 * closed. Mode 0 is a countdown that ticks once per second: it posts "waiting" with pendingCount,
 * decrements it, and at zero posts "expired" and stops the session. Any other mode requests peer
 * connection stats every 3 seconds, and the connecting flag lets only one request run at a time.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.PeerConnection;
import kotlin.Unit;

public final class PollingTask implements Runnable {
   public final int mode;
   public final ReceiverSession owner;

   public PollingTask(final ReceiverSession owner, final int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.mode) {
      case 0: {
         ReceiverSession session = this.owner;
         if (!session.closed.get()) {
            int remaining = session.pendingCount;
            // A negative count ends the countdown without posting. Example: starting at 2, the
            // task posts waiting 2, then 1, then 0 followed by expired.
            if (remaining >= 0) {
               session.postStatus("waiting", String.valueOf(remaining));
               int current = session.pendingCount;
               if (current == 0) {
                  session.postStatus("expired", "");
                  session.stop();
               } else {
                  current--;
                  session.pendingCount = current;
                  session.handler.postDelayed(this, 1000L);
               }
            }
         }
         return;
      }
      default: {
         ReceiverSession session = this.owner;
         if (!session.closed.get()) {
            PeerConnection peerConnection = session.peerConnection;
            if (peerConnection != null) {
               AtomicBoolean connecting = session.connecting;
               // If a request is still pending, this poll is skipped but is still rescheduled.
               if (connecting.compareAndSet(false, true)) {
                  Object result;
                  try {
                     peerConnection.getStats(new StatsCallback(session, peerConnection));
                     result = Unit.INSTANCE;
                  } catch (Throwable e) {
                     result = new Failure(e);
                  }
                  // When getStats throws, the flag is cleared so the next poll can try again.
                  if (ResultSupport.errorOrNull(result) != null) {
                     connecting.set(false);
                  }
               }
               session.handler.postDelayed(this, 3000L);
            }
         }
         return;
      }
      }
   }
}
