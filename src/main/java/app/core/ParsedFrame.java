/*
 * Holds the outcome of parsing one video frame: whether it parsed, its Annex B bytes, the NAL unit
 * types found and, for H.264, reference indicators, slice types and any recovery frame count.
 * isKeyFrame decides from these fields whether the frame is a key frame, describe builds a short
 * log line, and equals, hashCode and toString cover every field.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ParsedFrame {
  public final boolean valid;
  public final byte[] annexB;
  public final ArrayList nalTypes;
  public final String error;
  public final List h264NalRefIdc;
  public final List h264SliceTypes;
  public final Integer h264RecoveryFrameCount;
  public final Codec codec;

  public ParsedFrame(boolean valid, byte[] annexB, ArrayList nalTypes, String error, ArrayList h264NalRefIdc, ArrayList h264SliceTypes, Integer h264RecoveryFrameCount, Codec codec, int mask) {
     // Bits of mask select default values for omitted arguments
     error = (mask & 8) != 0 ? null : error;
     // Bit 8 sets error to null, 16 and 32 empty the reference and slice lists, 64 drops the
     // recovery count and 128 forces Codec.H264. For example, mask 72 (8 plus 64) clears error and
     // recovery count but keeps the lists and codec passed in.
     List refIdc = (mask & 16) != 0 ? EmptyList.INSTANCE : h264NalRefIdc;
     List sliceTypes = (mask & 32) != 0 ? EmptyList.INSTANCE : h264SliceTypes;
     h264RecoveryFrameCount = (mask & 64) != 0 ? null : h264RecoveryFrameCount;
     codec = (mask & 128) != 0 ? Codec.H264 : codec;
    MediaUtil.checkParameterNotNull(refIdc, "h264NalRefIdc");
    MediaUtil.checkParameterNotNull(sliceTypes, "h264SliceTypes");
    MediaUtil.checkParameterNotNull(codec, "codec");
    this.valid = valid;
    this.annexB = annexB;
    this.nalTypes = nalTypes;
    this.error = error;
    this.h264NalRefIdc = refIdc;
    this.h264SliceTypes = sliceTypes;
    this.h264RecoveryFrameCount = h264RecoveryFrameCount;
    this.codec = codec;
  }

  /**
   * The codec's ordinal picks the rule, and an ordinal other than 0 or 1 throws.
   */
  public final boolean isKeyFrame() {
      int ordinal = this.codec.ordinal();
      ArrayList nalTypes = this.nalTypes;
      if (ordinal != 0) {
          if (ordinal != 1) {
              throw new UnhandledStateException();
          }
          // Ordinal 1 counts as a key frame when any NAL type is 19 or 20; an empty list never
          // does.
          if ((nalTypes instanceof Collection) && nalTypes.isEmpty()) {
              return false;
          }
          for (Number number : (ArrayList<Number>) nalTypes) {
              int intValue = number.intValue();
              if (intValue == 19 || intValue == 20) {
                  return true;
              }
          }
          return false;
      }
      // Ordinal 0 uses the H.264 fields, where NAL type 5, an IDR slice, makes a key frame at
      // once.
      if (nalTypes.contains(5)) {
          return true;
      }
      Integer recoveryFrames = this.h264RecoveryFrameCount;
      // A recovery frame count of exactly 0 also makes a key frame; otherwise there must be slice
      // types and every one must pass the checks below.
      if (recoveryFrames == null || recoveryFrames.intValue() != 0) {
          List sliceTypes = this.h264SliceTypes;
          if (sliceTypes.isEmpty()) {
              return false;
          }
          byte[] startCode = NalUnitParser.START_CODE;
          if (!sliceTypes.isEmpty()) {
              Iterator it = sliceTypes.iterator();
              while (it.hasNext()) {
                  // A negative slice type fails. Otherwise, taking the type modulo 5 folds H.264
                  // types 5 to 9 onto 0 to 4 (type 7 tests 2), and the result must be in
                  // SCALABLE_LAYER_IDS.
                  int sliceType = ((Number) it.next()).intValue();
                  if (sliceType < 0) {
                      return false;
                  }
                  Integer remainder = Integer.valueOf(sliceType % 5);
                  if (!NalUnitParser.SCALABLE_LAYER_IDS.contains(remainder)) {
                      return false;
                  }
              }
          }
      }
      return true;
  }

  public final String describe() {
    boolean isValid = this.valid;
    byte[] bytes = this.annexB;
    if (!isValid) {
      // An invalid frame reports its error and its first eight bytes, formatted by
      // ByteFormatLambda(7) with no separator.
      String preview = Joiner.join(ArrayUtil.takeFirst(8, bytes), "", null, null, new ByteFormatLambda(7), 30);
        return "invalid reason=" + this.error + " preview=" + preview;
    }
    // Optional parts appear only when present: the ref and slice lists when non-empty, and
    // recovery frames when set; the byte count always ends the text.
    String refText = !this.h264NalRefIdc.isEmpty() ? " ref=" + Joiner.join(this.h264NalRefIdc, ",", null, null, null, 62) : "";
    String slicesText = this.h264SliceTypes.isEmpty() ? "" : " slices=" + Joiner.join(this.h264SliceTypes, ",", null, null, null, 62);
    Integer recoveryCount = this.h264RecoveryFrameCount;
    String recoveryText = recoveryCount != null ? Strings.concatPrefix(recoveryCount.intValue(), " recoveryFrames=") : null;
    String nalTypesText = Joiner.join(this.nalTypes, ",", null, null, null, 62);
    int length = bytes.length;
    return Strings.buildFiveParts("valid nalTypes=", nalTypesText, refText, slicesText, recoveryText != null ? recoveryText : "").append(" bytes=").append(length).toString();
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ParsedFrame)) {
      return false;
    }
    ParsedFrame parsedFrame = (ParsedFrame) other;
    if (this.valid != parsedFrame.valid) {
      return false;
    }
    if (!MediaUtil.objectsEqual(this.annexB, parsedFrame.annexB)) {
      return false;
    }
    if (!MediaUtil.objectsEqual(this.nalTypes, parsedFrame.nalTypes)) {
      return false;
    }
    if (!MediaUtil.objectsEqual(this.error, parsedFrame.error)) {
      return false;
    }
    if (!MediaUtil.objectsEqual(this.h264NalRefIdc, parsedFrame.h264NalRefIdc)) {
      return false;
    }
    if (!MediaUtil.objectsEqual(this.h264SliceTypes, parsedFrame.h264SliceTypes)) {
      return false;
    }
    // Equality needs every field to match, with codec compared by identity.
    if (MediaUtil.objectsEqual(this.h264RecoveryFrameCount, parsedFrame.h264RecoveryFrameCount)) {
      return this.codec == parsedFrame.codec;
    }
    return false;
  }

  public final int hashCode() {
      // Uses a 31-multiplier hash over the fields in declaration order; 1231 and 1237 are the
      // Boolean.hashCode values, and a null error or recovery count adds 0.
      int i = (this.valid ? 1231 : 1237) * 31;
      int hashCode = (Arrays.hashCode(this.annexB) + i) * 31;
      int hashCode2 = (this.nalTypes.hashCode() + hashCode) * 31;
      String errorText = this.error;
      int hashCode3 = (this.h264NalRefIdc.hashCode() + ((hashCode2 + (errorText == null ? 0 : errorText.hashCode())) * 31)) * 31;
      int hashCode4 = (this.h264SliceTypes.hashCode() + hashCode3) * 31;
      Integer recoveryCount = this.h264RecoveryFrameCount;
      return this.codec.hashCode() + ((hashCode4 + (recoveryCount != null ? recoveryCount.hashCode() : 0)) * 31);
  }

  public final String toString() {
      return "ParsedFrame(valid=" + this.valid + ", annexB=" + Arrays.toString(this.annexB) + ", nalTypes=" + this.nalTypes + ", error=" + this.error + ", h264NalRefIdc=" + this.h264NalRefIdc + ", h264SliceTypes=" + this.h264SliceTypes + ", h264RecoveryFrameCount=" + this.h264RecoveryFrameCount + ", codec=" + this.codec + ")";
  }
}
