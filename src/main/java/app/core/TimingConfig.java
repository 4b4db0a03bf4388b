/*
 * Immutable snapshot of a PollState: two times kept as given in microseconds and also converted to
 * milliseconds, plus four flags. DEFAULT is built from a new PollState, and the FIELD constants
 * are the base-36 strings of 0 to 7. equals and hashCode use only the microsecond times and the
 * flags, which stays consistent because the millisecond fields are derived from them.
 */
package app.core;

public class TimingConfig {
   public static final TimingConfig DEFAULT;
   public static final String FIELD_0;
   public static final String FIELD_1;
   public static final String FIELD_2;
   public static final String FIELD_3;
   public static final String FIELD_4;
   public static final String FIELD_5;
   public static final String FIELD_6;
   public static final String FIELD_7;
   public final long startTimeMs;
   public final long endTimeMs;
   public final long startTimeUs;
   public final long endTimeUs;
   public final boolean loopEnabled;
   public final boolean shuffleEnabled;
   public final boolean repeatEnabled;
   public final boolean muted;

   static {
      DEFAULT = new TimingConfig(new PollState());
      // Base 36 leaves single digits unchanged, so these are "0" to "7".
      FIELD_0 = Integer.toString(0, 36);
      FIELD_1 = Integer.toString(1, 36);
      FIELD_2 = Integer.toString(2, 36);
      FIELD_3 = Integer.toString(3, 36);
      FIELD_4 = Integer.toString(4, 36);
      FIELD_5 = Integer.toString(5, 36);
      FIELD_6 = Integer.toString(6, 36);
      FIELD_7 = Integer.toString(7, 36);
   }

   public TimingConfig(final PollState state) {
      // delayMs and lastTimestamp are treated as microseconds here and stored unchanged in the Us
      // fields.
      this.startTimeMs = Constants.microsToMillis(state.delayMs);
      this.endTimeMs = Constants.microsToMillis(state.lastTimestamp);
      this.startTimeUs = state.delayMs;
      this.endTimeUs = state.lastTimestamp;
      this.loopEnabled = state.enabled;
      // Flags map by position: paused to shuffleEnabled, failed to repeatEnabled and finished to
      // muted.
      this.shuffleEnabled = state.paused;
      this.repeatEnabled = state.failed;
      this.muted = state.finished;
   }

   @Override
   public final boolean equals(final Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof TimingConfig)) {
         return false;
      }
      TimingConfig config = (TimingConfig) other;
      return this.startTimeUs == config.startTimeUs
            && this.endTimeUs == config.endTimeUs
            && this.loopEnabled == config.loopEnabled
            && this.shuffleEnabled == config.shuffleEnabled
            && this.repeatEnabled == config.repeatEnabled
            && this.muted == config.muted;
   }

   @Override
   public final int hashCode() {
      long startTimeUs = this.startTimeUs;
      long endTimeUs = this.endTimeUs;
      // Each long is folded to an int as x ^ (x >>> 32), then all six values are combined with
      // multiplier 31; for example, zero times with only muted set hash to 1.
      return (((((int) (startTimeUs ^ startTimeUs >>> 32) * 31 + (int) (endTimeUs >>> 32 ^ endTimeUs)) * 31
            + (this.loopEnabled ? 1 : 0)) * 31 + (this.shuffleEnabled ? 1 : 0)) * 31
            + (this.repeatEnabled ? 1 : 0)) * 31 + (this.muted ? 1 : 0);
   }
}
