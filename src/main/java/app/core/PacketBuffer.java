/*
 * Buffers media frames of types 0 and 1 and drops all others. Frames fill primaryQueue until it
 * reaches 120 frames or 4 MiB. From then on overflowed is set and frames go to overflowQueue,
 * which evict trims from the oldest end while the total exceeds 12 MiB or 360 frames. Trimmed type
 * 1 frames become keyPacket, and trimmed type 0 frames are tallied in removedBytes and
 * removedCount. A type 0 key frame arriving after an overflow empties both queues and starts over
 * from that frame.
 */
package app.core;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.ArrayList;

public final class PacketBuffer {
   public int bufferedSize;
   public MediaFrame keyPacket;
   public long removedBytes;
   public long removedCount;
   public boolean overflowed;
   public int primaryBytes;
   public final ArrayDeque<MediaFrame> primaryQueue = new ArrayDeque<>();
   public final ArrayDeque<MediaFrame> overflowQueue = new ArrayDeque<>();

   public final void append(final MediaFrame frame) {
      int type = frame.type;
      if (type != 1 && type != 0) {
         return;
      }
      ArrayDeque<MediaFrame> overflow = this.overflowQueue;
      ArrayDeque<MediaFrame> primary = this.primaryQueue;
      if (type == 0 && frame.keyFrame && this.overflowed) {
         // A key frame after an overflow drops everything queued so far.
         MediaFrame latest = this.keyPacket;
         // Primary frames first, then overflow frames, in queue order.
         ArrayList<MediaFrame> queued = new ArrayList<>(primary);
         queued.addAll(overflow);
         Iterator<MediaFrame> iterator = queued.iterator();
         while (iterator.hasNext()) {
            MediaFrame removed = (MediaFrame) iterator.next();
            this.bufferedSize -= removed.sizeBytes();
            int removedType = removed.type;
            if (removedType != 0) {
               if (removedType != 1) {
                  continue;
               }
               // The last type 1 frame in queue order becomes keyPacket; if none is queued, the
               // old keyPacket is kept.
               latest = removed;
               continue;
            }
            // Counts the payload length, not sizeBytes.
            this.removedBytes += (long) removed.data.length;
            ++this.removedCount;
         }

         primary.clear();
         overflow.clear();
         this.primaryBytes = 0;
         this.keyPacket = latest;
         // overflowed stays true, so the key frame and every later frame go to overflowQueue.
         overflow.addLast(frame);
         this.bufferedSize = frame.sizeBytes() + this.bufferedSize;
         this.evict();
         return;
      }

      // Example: 119 queued frames totalling 4,000,000 bytes plus a 200,000-byte frame give
      // 4,200,000 > 4,194,304, so the frame overflows.
      if (!this.overflowed && primary.size() < 120 && this.primaryBytes + frame.sizeBytes() <= 4194304) {
         primary.addLast(frame);
         this.primaryBytes = frame.sizeBytes() + this.primaryBytes;
      } else {
         this.overflowed = true;
         overflow.addLast(frame);
      }

      this.bufferedSize = frame.sizeBytes() + this.bufferedSize;
      this.evict();
   }

   public final void evict() {
      // Only overflow frames are evicted; primary frames stay even when the total is above the
      // limits.
      while (!this.overflowQueue.isEmpty()) {
         if (this.bufferedSize <= 12582912) {
            int primarySize = this.primaryQueue.size();
            if (this.overflowQueue.size() + primarySize <= 360) {
               return;
            }
         }

         MediaFrame removed = this.overflowQueue.removeFirst();
         this.bufferedSize -= removed.sizeBytes();
         int type = removed.type;
         if (type != 0) {
            if (type == 1) {
               this.keyPacket = removed;
            }
         } else {
            this.removedBytes += (long) removed.data.length;
            ++this.removedCount;
         }
      }
   }
}
