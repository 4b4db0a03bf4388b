/*
 * Carries a decode failure together with a malformed-content flag and an integer data type, both
 * of which are set once in the constructor. The three static factories fix those two values for
 * common cases. getMessage appends both fields to the base message.
 */
package app.core;

import java.io.IOException;

public class DecodeException extends IOException {
   public final boolean contentIsMalformed;
   public final int dataType;

   public DecodeException(String message, Exception cause, boolean contentIsMalformed, int dataType) {
      super(message, cause);
      this.contentIsMalformed = contentIsMalformed;
      this.dataType = dataType;
   }

   /**
    * Wraps a runtime failure with the flag set to true and data type 1.
    */
   public static DecodeException fromRuntimeException(RuntimeException e, String message) {
      return new DecodeException(message, e, true, 1);
   }

   public static DecodeException fromException(String message, Exception cause) {
      return new DecodeException(message, cause, true, 4);
   }

   /**
    * Has no cause and sets the flag to false.
    */
   public static DecodeException malformedContent(String message) {
      return new DecodeException(message, null, false, 1);
   }

   @Override
   public final String getMessage() {
      String message = super.getMessage();
      StringBuilder builder = new StringBuilder();
      builder.append(message != null ? message.concat(" ") : "");
      StringBuilder details = new StringBuilder();
      details.append("{contentIsMalformed=");
      details.append(this.contentIsMalformed);
      details.append(", dataType=");
      details.append(this.dataType);
      details.append("}");
      return builder.append(details.toString()).toString();
   }
}
