/*
 * Immutable QR segment holding its mode, a non-negative character count and a clone of the given
 * bit data; the patterns give the character sets of the numeric and alphanumeric modes.
 */
package app.core;

import java.util.regex.Pattern;

public final class QrSegment {
   public static final Pattern NUMERIC_PATTERN = Pattern.compile("[0-9]*");
   public static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("[A-Z0-9 $%*+./:-]*");
   public final QrMode mode;
   public final int numChars;
   public final BitArrayWriter bytes;

   public QrSegment(QrMode mode, int numChars, BitArrayWriter bytes) {
      this.mode = mode;
      if (numChars >= 0) {
         this.numChars = numChars;
         this.bytes = bytes.clone();
      } else {
         throw new IllegalArgumentException("Invalid value");
      }
   }
}
