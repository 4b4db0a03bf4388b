/*
 * Multi-purpose function object whose int field maxHeight selects the behavior; INSTANCE_ZERO and
 * INSTANCE_ONE are shared instances of kinds 0 and 1. The EventTime constructors store only a
 * kind, either passed in or fixed (24, 29, 20 or 13), and discard every other argument. consume
 * and invoke only cast their argument to ValueHolder, and consume also calls getClass on it, so a
 * null argument throws NullPointerException there. apply chooses a conversion by kind, and
 * onLogMessage forwards native WebRTC errors under a cleaned tag.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.Loggable;
import org.webrtc.Logging;

public final class SwitchHelper implements Loggable, MappingFunction, EventAction, FlagsAction {
   public static final SwitchHelper INSTANCE_ZERO = new SwitchHelper(0);
   public static final SwitchHelper INSTANCE_ONE = new SwitchHelper(1);
   public final int maxHeight;

   public SwitchHelper(int kind) {
      this.maxHeight = kind;
   }

   public SwitchHelper(EventTime eventTime, String str, long j, long j2, int i) {
      this.maxHeight = i;
   }

   public SwitchHelper(EventTime eventTime) {
      this.maxHeight = 24;
   }

   public SwitchHelper(EventTime eventTime, int i, int i1) {
      this.maxHeight = 29;
   }

   public SwitchHelper(EventTime eventTime, int i, int kind, char c) {
      this.maxHeight = kind;
   }

   public SwitchHelper(EventTime eventTime, int i, int i1, boolean z) {
      this.maxHeight = 20;
   }

   public SwitchHelper(EventTime eventTime, Object obj, int kind) {
      this.maxHeight = kind;
   }

   public SwitchHelper(EventTime eventTime, boolean z) {
      this.maxHeight = 13;
   }

   public SwitchHelper(EventTime eventTime, boolean z, int i, int kind) {
      this.maxHeight = kind;
   }

   @Override
   public void consume(Object obj) {
      // The cast throws ClassCastException for any other type, and no kind does more than this
      // check.
      ValueHolder valueHolder = (ValueHolder) obj;
      int kind = this.maxHeight;
      switch (kind) {
         default: {
            valueHolder.getClass();
            return;
         }
         case 8: {
            valueHolder.getClass();
            return;
         }
         case 9: {
            valueHolder.getClass();
            return;
         }
         case 10: {
            valueHolder.getClass();
            return;
         }
         case 11: {
            valueHolder.getClass();
            return;
         }
         case 12: {
            valueHolder.getClass();
            return;
         }
         case 13: {
            valueHolder.getClass();
            return;
         }
         case 14: {
            valueHolder.getClass();
            return;
         }
         case 15: {
            valueHolder.getClass();
            return;
         }
         case 16: {
            valueHolder.getClass();
            return;
         }
         case 17: {
            valueHolder.getClass();
            return;
         }
         case 18: {
            valueHolder.getClass();
            return;
         }
         case 19: {
            valueHolder.getClass();
            return;
         }
         case 20: {
            valueHolder.getClass();
            return;
         }
         case 21: {
            valueHolder.getClass();
            return;
         }
         case 23: {
            valueHolder.getClass();
            return;
         }
         case 24: {
            valueHolder.getClass();
            return;
         }
         case 25: {
            valueHolder.getClass();
            return;
         }
         case 26: {
            valueHolder.getClass();
            return;
         }
         case 27: {
            valueHolder.getClass();
            return;
         }
         case 28: {
            valueHolder.getClass();
            return;
         }
      }
   }

   @Override
   public void invoke(Object obj, EventFlags flags) {
      ValueHolder valueHolder = (ValueHolder) obj;
   }

   @Override
   public Object apply(Object obj) {
      int n = this.maxHeight;
      // Kind 3 returns the simple class name of the object the extractor wraps.
      if (n == 3) {
         Extractor2 extractor2 = (Extractor2) obj;
         return extractor2.getUnderlying().getClass().getSimpleName();
      }
      // Kind 4 rebuilds a cue from its Bundle form: text with spans, alignments, a bitmap and
      // layout fields, with a default for each absent field.
      if (n == 4) {
         Bundle scriptBundle = (Bundle)obj;
         CharSequence text = scriptBundle.getCharSequence(ScriptBundle.KEY_TEXT);
         // Spans are re-applied only when both text and a span list are present. Without a span
         // list, the text is kept as stored.
         if (text != null) {
            ArrayList parcelableArrayList = scriptBundle.getParcelableArrayList(ScriptBundle.KEY_SPANS);
            if (parcelableArrayList != null) {
               SpannableString spannableString = SpannableString.valueOf(text);
               for (Bundle spanBundle : (ArrayList<Bundle>) parcelableArrayList) {
                  int start = spanBundle.getInt(SpanBundle.START);
                  int end = spanBundle.getInt(SpanBundle.END);
                  int flags = spanBundle.getInt(SpanBundle.FLAGS);
                  // A missing type reads as -1 and, like any type other than 1 to 4, adds no span.
                  int type = spanBundle.getInt(SpanBundle.TYPE, -1);
                  Bundle extra = spanBundle.getBundle(SpanBundle.ARGS);
                  if (type == 1) {
                     // A font span needs a family name, and a missing family makes requireNonNull
                     // throw NullPointerException.
                     String family = Objects.requireNonNull(extra.getString(FontSpan.KEY_FAMILY));
                     int size = extra.getInt(FontSpan.KEY_SIZE);
                     FontSpan fontSpan = new FontSpan(family, size);
                     spannableString.setSpan(fontSpan, start, end, flags);
                  } else if (type == 2) {
                     int color = extra.getInt(ColorSpan.KEY_A);
                     int color2 = extra.getInt(ColorSpan.KEY_B);
                     int color3 = extra.getInt(ColorSpan.KEY_C);
                     ColorSpan colorSpan = new ColorSpan(color, color2, color3);
                     spannableString.setSpan(colorSpan, start, end, flags);
                  } else if (type == 3) {
                     ItalicSpan italicSpan = new ItalicSpan();
                     spannableString.setSpan(italicSpan, start, end, flags);
                  } else if (type == 4) {
                     String url = extra.getString(UrlSpan.KEY_URL);
                     UrlSpan urlSpan = new UrlSpan(Objects.requireNonNull(url));
                     spannableString.setSpan(urlSpan, start, end, flags);
                  }
               }
               text = spannableString;
            }
         } else {
            text = null;
         }
         Object object2 = scriptBundle.getSerializable(ScriptBundle.KEY_ALIGNMENT);
         Layout.Alignment text_align = (Layout.Alignment) object2;
         Object object3 = scriptBundle.getSerializable(ScriptBundle.KEY_MULTI_ALIGNMENT);
         Layout.Alignment multiLineAlignment = (Layout.Alignment) object3;
         Bitmap bitmap = (Bitmap) scriptBundle.getParcelable(ScriptBundle.KEY_BITMAP);

         // A bitmap cue carries no text.
         if (bitmap == null) {
            // When no Bitmap object was stored, the encoded bytes are decoded instead.
            // BitmapFactory.decodeByteArray returns null for data it cannot decode, and the text
            // is cleared even then.
            byte[] bytes = scriptBundle.getByteArray(ScriptBundle.KEY_BITMAP_DATA);
            if (bytes != null) {
               bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
               text = null;
            }
         } else {
            text = null;
         }
         float line = -3.4028235E38F;
         int line1 = Integer.MIN_VALUE;
         // The line and its type are read only as a pair, so if either key is missing both keep
         // their defaults. For unset floats the default is -Float.MAX_VALUE and for unset ints it
         // is Integer.MIN_VALUE, and the other optional fields use the same markers.
         if (scriptBundle.containsKey(ScriptBundle.KEY_LINE)) {
            if (scriptBundle.containsKey(ScriptBundle.KEY_LINE_TYPE)) {
               line = scriptBundle.getFloat(ScriptBundle.KEY_LINE);
               line1 = scriptBundle.getInt(ScriptBundle.KEY_LINE_TYPE);
            }
         }
         int i_maxHeight = Integer.MIN_VALUE;
         if (scriptBundle.containsKey(ScriptBundle.KEY_TEXT_ANCHOR)) {
            i_maxHeight = scriptBundle.getInt(ScriptBundle.KEY_TEXT_ANCHOR);
         }
         float b_maxHeight = -3.4028235E38F;
         if (scriptBundle.containsKey(ScriptBundle.KEY_TEXT_SIZE)) {
            b_maxHeight = scriptBundle.getFloat(ScriptBundle.KEY_TEXT_SIZE);
         }
         int i2_maxHeight = Integer.MIN_VALUE;
         if (scriptBundle.containsKey(ScriptBundle.KEY_POSITION)) {
            i2_maxHeight = scriptBundle.getInt(ScriptBundle.KEY_POSITION);
         }
         float f2_maxHeight = -3.4028235E38F;
         int i3_maxHeight = Integer.MIN_VALUE;
         // The position line and its type follow the same pairing rule.
         if (scriptBundle.containsKey(ScriptBundle.KEY_POSITION_LINE)) {
            if (scriptBundle.containsKey(ScriptBundle.KEY_POSITION_TYPE)) {
               f2_maxHeight = scriptBundle.getFloat(ScriptBundle.KEY_POSITION_LINE);
               i3_maxHeight = scriptBundle.getInt(ScriptBundle.KEY_POSITION_TYPE);
            }
         }
         float f_maxHeight = -3.4028235E38F;
         if (scriptBundle.containsKey(ScriptBundle.KEY_WIDTH)) {
            f_maxHeight = scriptBundle.getFloat(ScriptBundle.KEY_WIDTH);
         }
         float alignmentMaxHeight = -3.4028235E38F;
         if (scriptBundle.containsKey(ScriptBundle.KEY_HEIGHT)) {
            alignmentMaxHeight = scriptBundle.getFloat(ScriptBundle.KEY_HEIGHT);
         }
         // The color value is read whenever its key is present, but the flag passed on is true
         // only when the key exists and the color flag is also true. Without the key, the color is
         // -16777216.
         boolean containsKey = scriptBundle.containsKey(ScriptBundle.KEY_COLOR);
         int textPaint_drawable2 = -16777216;
         if (containsKey) {
            textPaint_drawable2 = scriptBundle.getInt(ScriptBundle.KEY_COLOR);
            containsKey = true;
         }
         boolean z_maxHeight = scriptBundle.getBoolean(ScriptBundle.KEY_COLOR_FLAG, false);
         if (!z_maxHeight) {
            containsKey = false;
         }
         int background_drawable = Integer.MIN_VALUE;
         if (scriptBundle.containsKey(ScriptBundle.KEY_BACKGROUND)) {
            background_drawable = scriptBundle.getInt(ScriptBundle.KEY_BACKGROUND);
         }
         // Padding and index default to 0 rather than to the unset markers.
         float f15_maxHeight = 0.0F;
         if (scriptBundle.containsKey(ScriptBundle.KEY_PADDING)) {
            f15_maxHeight = scriptBundle.getFloat(ScriptBundle.KEY_PADDING);
         }
         int i15_maxHeight = 0;
         if (scriptBundle.containsKey(ScriptBundle.KEY_INDEX)) {
            i15_maxHeight = scriptBundle.getInt(ScriptBundle.KEY_INDEX);
         }
         return new ScriptBundle(text, text_align, multiLineAlignment, bitmap, line, line1, i_maxHeight, b_maxHeight, i2_maxHeight, i3_maxHeight, f2_maxHeight, f_maxHeight, alignmentMaxHeight, containsKey, textPaint_drawable2, background_drawable, f15_maxHeight, i15_maxHeight);
      }
      if (n == 5) {
         return ((ScriptBundle) obj).orderKey;
      }
      if (n == 6) {
         long durationUs = ((TimedItem) obj).durationUs;
         // Kind 6 maps a duration of Long.MIN_VALUE + 1, the same value TsReader.readTimestamp
         // returns when it finds nothing, to 0. Every other duration is returned unchanged.
         return durationUs == -9223372036854775807L ? 0L : durationUs;
      }
      // Every other kind, including the shared kinds 0 and 1, expects a WrappedValue, and any
      // other type throws ClassCastException.
      WrappedValue wrappedValue = (WrappedValue) obj;
      return ImmutableList.of(wrappedValue.value);
   }

@Override
public void onLogMessage(String message, Logging.Severity sev, String tag) {
    // Every character outside letters, digits, '_', '.' and '-' is removed, and the result is cut
    // to 40 characters. Only this cleaned tag (the component) reaches the log.
    Pattern pattern = Pattern.compile("[^A-Za-z0-9_.-]");
    // Example: the tag "Peer Conn#1" becomes "PeerConn1". The pattern is compiled again on every
    // call.
    Matcher m = pattern.matcher(tag);
    String s = m.replaceAll("");
    s = CarListCursor.truncate(40, s);
    // Severity is compared by enum order, so LS_ERROR and any constant declared after it are
    // logged, and lower severities are dropped.
    if (sev.compareTo(Logging.Severity.LS_ERROR) >= 0) {
        StringBuilder sb = new StringBuilder();
        sb.append("libwebrtc error component=");
        sb.append(s);
        AppLogger.w("BrowserCastNative", sb.toString());
    }
}

}
