/*
 * Holds an enabled flag and a state code fixed by the constructor used. The state is 0 for the
 * no-argument constructor, 2 when a flag is given, 1 when parsing a header, and the caller's value
 * when attaching a buffer to a looper. setEnabled behaves the same in every state. The parsing
 * constructor reads at most four header bytes bit by bit: a set first bit disables the feature;
 * otherwise a 2-bit value and a flag follow, and a set flag throws ParseFailureException.
 */
package app.core;

import android.os.Looper;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.nio.ByteBuffer;

public final class PlaybackFeature {
   public final int state;
   public boolean enabled;

   public PlaybackFeature() {
      this.state = 0;
   }

   public void setEnabled(boolean enabled) {
      switch (this.state) {
      case 3:
         if (this.enabled != enabled) {
            this.enabled = enabled;
         }
         return;
      default:
         if (this.enabled != enabled) {
            this.enabled = enabled;
         }
         return;
      }
   }

   public PlaybackFeature(final MediaPlaybackActivity activity, final Looper looper, final DecoderInputBuffer buffer, final int state) {
      this.state = state;
      switch (state) {
      case 4:
         new AppContextHolder(activity.getApplicationContext());
         buffer.attach(looper, null);
         return;
      default:
         new AppContextHolder(activity.getApplicationContext());
         buffer.attach(looper, null);
         return;
      }
   }

   public PlaybackFeature(final boolean enabled) {
      this.state = 2;
      this.enabled = enabled;
   }

   public PlaybackFeature(final ActivityHelpers helpers, final ParseInput input) throws ParseFailureException {
      this.state = 1;
      int type = input.type;
      // Only input types 6 and 3 are accepted; any other type fails the check.
      Preconditions.checkArgument(type == 6 || type == 3);
      ByteBuffer data = input.data;
      int length = Math.min(4, data.remaining());
      byte[] header = new byte[length];
      // A read-only view has its own position, so data's position is not advanced.
      data.asReadOnlyBuffer().get(header);
      BitReader reader = new BitReader(length, header);
      helpers.getClass();
      if (reader.readFlag()) {
         this.enabled = false;
      } else {
         int bits = reader.readBits(2);
         if (reader.readFlag()) {
            // A value of 1 or 2 consumes one more flag before the throw.
            if (bits != 3 && bits != 0) {
               reader.readFlag();
            }
            reader.alignToByte();
            throw new ParseFailureException();
         }
         this.enabled = true;
      }
   }
}
