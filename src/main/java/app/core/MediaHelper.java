/*
 * Static helpers shared by media, networking and UI code: lenient string formatting and
 * precondition checks built on it, RTP packet parsing, scanning an mDNS response for a private
 * IPv4 address, QR-code rendering to a bitmap, emitting subtitle cues around a start time, JSON
 * serialization, entitlement-to-access mapping, AAC sampling-frequency lookup and typeface loading
 * through temporary files. Every precondition helper builds its message through format.
 * parseMdnsResponse reads fields with readUnsignedShort and readDnsName and filters with
 * isPrivateAddress, while emitTrimmed hands each event to emitSegment. The instance methods copy
 * font data into a temp file that is deleted on every path after creation, and subclasses supply
 * the two abstract typeface factories.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontRequest;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MediaHelper {
  /**
   * Volatile, so a value written by one thread is visible to reads on other threads without
   * holding a lock.
   */
  public static volatile String sourceLabel;

  /**
   * Indexed by the 4-bit sampling-frequency index that parseSamplingFrequency reads; the 13
   * entries cover indices 0 to 12, so index 3 gives 48000 and index 4 gives 44100.
   */
  public static final int[] samplingFrequencies =
      new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
  // Channel count per channel configuration; -1 marks an unsupported configuration.
  public static final int[] channelConfigs =
      new int[] {0, 1, 2, 3, 4, 5, 6, 8, -1, -1, -1, 7, 8, -1, 8, -1};

  public static final Object lock = new Object();

  // GUID tails (everything after the leading two bytes).
  public static final byte[] subformatGuidTail = {0, 0, 0, 0, 16, 0, -128, 0, 0, -86, 0, 56, -101, 113};
  public static final byte[] altSubformatGuidTail = {0, 0, 33, 7, -45, 17, -122, 68, -56, -63, -54, 0, 0, 0};

  public MediaHelper() {
      new ConcurrentHashMap<>();
  }

  /**
   * Overwrites each args slot with its string form, then substitutes the slots into "%s"
   * placeholders in order. Arguments left over are appended in brackets, so format("a %s b", 1, 2)
   * gives "a 1 b [2]". Placeholders left over stay literal, so format("%s %s", 1) gives "1 %s".
   * Other % sequences are never interpreted.
   */
  public static String format(String template, Object... args) {
      for (int i = 0; i < args.length; i++) {
        Object arg = args[i];
        String s;
        if (arg == null) {
          s = "null";
        } else {
          try {
            s = arg.toString();
          } catch (Exception e) {
            // A toString that throws is logged and replaced by a marker such as "<Class@hash threw
            // ExceptionClass>", so formatting an error message never fails because of an argument.
            String className = arg.getClass().getName();
            String identityHashCode = Integer.toHexString(System.identityHashCode(arg));
            String msg = className + '@' + identityHashCode;
            Logger logger = Logger.getLogger("o.R4");
            logger.log(Level.WARNING, "Exception during lenientFormat for " + msg, e);
            s = "<" + msg + " threw " + e.getClass().getName() + ">";
          }
        }
        args[i] = s;
      }
      int templateStart = 0;
      int i = 0;
      // Only the initial capacity: the template length plus 16 characters per argument; the
      // builder grows if the arguments are longer.
      int builderLength = template.length() + (16 * args.length);
      StringBuilder builder = new StringBuilder(builderLength);
      while (i < args.length) {
        int placeholderStart = template.indexOf("%s", templateStart);
        if (placeholderStart == -1) {
          break;
        }
        builder.append(template, templateStart, placeholderStart);
        builder.append(args[i]);
        // Skips the two characters of the placeholder just replaced, so the next search starts
        // after it.
        templateStart = placeholderStart + 2;
        i++;
      }
      // Copies the template text after the last substituted placeholder, including any
      // placeholders that had no argument.
      builder.append(template, templateStart, template.length());
      // Arguments without a placeholder are still shown so that no value is lost from the message.
      if (i < args.length) {
        builder.append(" [");
        builder.append(args[i]);
        for (int j = i + 1; j < args.length; j++) {
          builder.append(", ");
          builder.append(args[j]);
        }
        builder.append(']');
      }
      return builder.toString();
  }

  /**
   * The port must lie in 1..65535, otherwise IllegalArgumentException. The same identifier fills
   * the pi, psi and gid entries, and the returned descriptor pairs the port and name with the
   * TXT-record map.
   */
  public static AirPlayDeviceInfo createAirPlayDevice(
          String deviceName, String mac, String identifier, String publicKeyBase64, int port) {
      Intrinsics.checkParameterNotNull(deviceName, "deviceName");
      if (!(1 <= port && port < 65536)) {
          throw new IllegalArgumentException("Failed requirement.");
      }
      Header deviceIdHeader = new Header("deviceid", mac);
      Header featuresHeader = new Header("features", "0x527FFFF7,0x1E");
      CommonUtils.checkRadix(16);
      // Long.toString(4, 16) is "4", so the flags entry always becomes "0x4".
      String flagsHex = Long.toString(4L, 16);
      Intrinsics.checkNotNullNamed(flagsHex, "toString(...)");
      String flagsUpper = flagsHex.toUpperCase(Locale.ROOT);
      Intrinsics.checkNotNullNamed(flagsUpper, "toUpperCase(...)");
      String flags = "0x".concat(flagsUpper);
      // A LinkedHashMap iterates in insertion order, so the entries come out in the order listed
      // here.
      LinkedHashMap txtRecord = MapBuilder.linkedMapOf(
              deviceIdHeader,
              featuresHeader,
              new Header("flags", flags),
              new Header("model", "AppleTV3,1"),
              new Header("name", deviceName),
              new Header("pk", publicKeyBase64),
              new Header("pi", identifier),
              new Header("psi", identifier),
              new Header("gid", identifier),
              new Header("protovers", "1.1"),
              new Header("srcvers", "220.68"),
              new Header("vn", "65537"),
              new Header("vv", "2"),
              new Header("pw", "0"),
              new Header("acl", "0"),
              new Header("rsf", "0"),
              new Header("gcgl", "0"));
      AirPlayDeviceInfo airPlayDeviceInfo = new AirPlayDeviceInfo(port, deviceName, txtRecord);
      return airPlayDeviceInfo;
  }

  public static String nullToEmpty(String value) {
      return value == null ? "" : value;
  }

  /**
   * Emits the cues active at event position as one segment lasting until the next event time. For
   * events at 0 and 2000000 µs, position 0 yields start 0 and duration 2000000.
   */
  public static void emitSegment(Subtitle timeline, int position, Consumer<CuesWithTiming> onSegment) {
      long startTimeUs = timeline.getEventTime(position);
      List samples = timeline.getCues(startTimeUs);
      // The empty check runs first, so an event with no cues is skipped silently, even at the last
      // position.
      if (samples.isEmpty())  return;

      // A last event that still has cues has no following event to end it, so that case is
      // rejected with IllegalStateException.
      if (position == timeline.getEventTimeCount() - 1)throw new IllegalStateException();

      long nextStartTimeUs = timeline.getEventTime(position + 1);
      long segmentDuration = nextStartTimeUs - timeline.getEventTime(position);
      // A zero or negative span between two event times produces no segment.
      if (segmentDuration <= 0)  return;

      onSegment.accept(new CuesWithTiming(samples, startTimeUs, segmentDuration));
  }

  /**
   * Parses the 12-byte fixed RTP header and locates the payload after the CSRC list, the extension
   * and any padding. Every malformed case returns null instead of throwing.
   */
  public static AudioPacket parseRtpPacket(byte[] bytes) {
      if (bytes.length < 12)  return null;

      // First byte layout: version in the top two bits (must be 2), padding flag 0x20, extension
      // flag 0x10 and CSRC count in the low four bits.
      int flags = bytes[0] & 255;
      if (flags >>> 6 != 2)  return null;

      boolean hasPadding = (flags & 32) != 0;
      boolean hasExtension = (flags & 16) != 0;
      int cc = flags & 15;
      // Each CSRC entry is 4 bytes; with cc = 2 the payload or extension header starts at 12 + 8 =
      // 20.
      int payloadStart = 12 + cc * 4;
      if (payloadStart > bytes.length)  return null;

      if (hasExtension) {
          if (payloadStart + 4 > bytes.length)  return null;

          // The extension header is 4 bytes, and its bytes 2-3 give the body length in 32-bit
          // words. Continuing the example above, a length of 1 moves the payload start from 20 to
          // 20 + 4 + 4 = 28.
          int extensionLength = (((bytes[payloadStart + 2] & 255) << 8) | (bytes[payloadStart + 3] & 255));
          payloadStart = 4 + extensionLength * 4 + payloadStart;
          if (payloadStart > bytes.length)  return null;

      }
      int paddingCount = 0;
      int payloadEnd = bytes.length;
      if (hasPadding) {
          if (bytes.length == 0)throw new NoSuchElementException("Array is empty.");

          // With padding, the last byte counts the padding bytes; a count of 0 or one reaching
          // into the header makes the packet invalid.
          paddingCount = bytes[bytes.length - 1] & 255;
          if (paddingCount == 0 || paddingCount > bytes.length - payloadStart)  return null;

          payloadEnd = bytes.length - paddingCount;
      }
      // Arguments are the sequence number (bytes 2-3), the timestamp (bytes 4-7), the SSRC (bytes
      // 8-11), the payload type (byte 1 without its top marker bit) and a copy of the payload
      // between the computed bounds.
      return new AudioPacket(
              ((bytes[2] & 255) << 8) | (bytes[3] & 255),
              readUnsignedInt(4, bytes),
              readUnsignedInt(8, bytes),
              bytes[1] & 127,
              ArrayUtil.copyOfRange(bytes, payloadStart, payloadEnd));
  }



  /**
   * Returns the dotted address of the first A record whose name equals hostPrefix, ignoring case
   * (full equality, not a prefix test), and whose address is private. Any truncated or malformed
   * field ends the scan with null.
   */
  public static String parseMdnsResponse(String hostPrefix, int packetLength, byte[] packet) {
      // The 12-byte DNS header holds six big-endian 16-bit fields: id, flags, then question,
      // answer, authority and additional counts.
      if (12 <= packetLength && packetLength <= packet.length) {
          Integer transactionId = readUnsignedShort(packet, 0, packetLength);
          if (transactionId != null) {
              int id = transactionId.intValue();
              Integer flagsField = readUnsignedShort(packet, 2, packetLength);
              if (flagsField != null) {
                  int flags = flagsField.intValue();
                  // Only a message with transaction id 0 and the response bit 0x8000 set is parsed
                  // further.
                  if ((!(id == 0 || id == 0)) || (32768 & flags) == 0) {
                      return null;
                  }
                  Integer questionField = readUnsignedShort(packet, 4, packetLength);
                  if (questionField != null) {
                      int questionCount = questionField.intValue();
                      Integer answerField = readUnsignedShort(packet, 6, packetLength);
                      if (answerField != null) {
                          int answerCount = answerField.intValue();
                          Integer authorityField = readUnsignedShort(packet, 8, packetLength);
                          if (authorityField != null) {
                              int authorityCount = authorityField.intValue();
                              Integer additionalField = readUnsignedShort(packet, 10, packetLength);
                              if (additionalField != null) {
                                  int additionalCount = additionalField.intValue();
                                  // Questions carry no answer data; each is skipped as its name
                                  // plus 4 bytes for type and class.
                                  int offset = 12;
                                  for (int question = 0; question < questionCount; question++) {
                                      DnsName questionName = readDnsName(packet, packetLength, offset);
                                      if (questionName == null) {
                                          return null;
                                      }
                                      // end is the offset just after the name in the packet, even
                                      // when the name used compression pointers.
                                      offset = questionName.end + 4;
                                      if (offset > packetLength) {
                                          return null;
                                      }
                                  }
                                  // Answer, authority and additional records share one layout, so
                                  // they are scanned as a single sequence.
                                  int recordCount = answerCount + authorityCount + additionalCount;
                                  int record = 0;
                                  while (record < recordCount) {
                                      DnsName recordName = readDnsName(packet, packetLength, offset);
                                      if (recordName == null) {
                                          return null;
                                      }
                                      int recordStart = recordName.end;
                                      // After the name come type (2), class (2), TTL (4) and data
                                      // length (2), so the data starts 10 bytes later.
                                      int dataStart = recordStart + 10;
                                      if (dataStart > packetLength) {
                                          return null;
                                      }
                                      Integer typeField = readUnsignedShort(packet, recordStart, packetLength);
                                      if (typeField == null) {
                                          return null;
                                      }
                                      int type = typeField.intValue();
                                      Integer classField = readUnsignedShort(packet, recordStart + 2, packetLength);
                                      if (classField == null) {
                                          return null;
                                      }
                                      int recordClass = classField.intValue();
                                      Integer lengthField = readUnsignedShort(packet, recordStart + 8, packetLength);
                                      if (lengthField == null) {
                                          return null;
                                      }
                                      int dataLength = lengthField.intValue();
                                      // Advances past the record data even when the record is not
                                      // used, so the next record's name is read from the right
                                      // offset.
                                      offset = dataStart + dataLength;
                                      if (offset > packetLength) {
                                          return null;
                                      }
                                      // IN class A record with a 4-byte address for the requested name
                                      if (type == 1 && (recordClass & 32767) == 1 && dataLength == 4 && recordName.name.equalsIgnoreCase(hostPrefix)) {
                                          byte[] address = ArrayUtil.copyOfRange(packet, dataStart, offset);
                                          // A matching record with a public address is skipped and
                                          // the scan continues with later records.
                                          if (isPrivateAddress(address)) {
                                              return ArrayUtil.join(address, ".", new ByteFormatLambda(21));
                                          }
                                      }
                                      record++;
                                  }
                              }
                          }
                      }
                  }
              }
          }
      }
      return null;
  }

  /**
   * Reads a length-prefixed label sequence, following compression pointers, and returns the
   * dot-joined labels with the offset where parsing resumes after the name. Example: at offset 12
   * the bytes 3 'f' 'o' 'o' 0xC0 0x20 add "foo", then jump to 32; the resume offset is 18.
   */
  public static DnsName readDnsName(byte[] data, int length, int startOffset) {
      // A start outside the packet cannot begin a name.
      if (startOffset < 0 || startOffset >= length) {
          return null;
      }
      ArrayList labels = new ArrayList();
      int offset = startOffset;
      // Stays -1 until the first pointer, then holds the position after that pointer; later jumps
      // do not change it.
      int continuationOffset = -1;
      int jumps = 0;
      while (offset >= 0 && offset < length) {
          int labelLength = data[offset] & 0xFF;
          // A length byte with both top bits set is a two-byte pointer, whose other 14 bits give
          // the target offset.
          if ((labelLength & 0xc0) == 0xc0) {
              // Compression pointer
              int next = offset + 1;
              // At most 16 jumps are allowed, so pointers that form a loop end in null instead of
              // spinning forever.
              if (next >= length || jumps >= 16) {
                  return null;
              }
              // Example: bytes 0xC1 0x05 point to offset (1 << 8) | 5 = 261.
              int pointer = ((labelLength & 0x3f) << 8) | data[next] & 0xFF;
              if (pointer < 0 || pointer >= length) {
                  return null;
              }
              // Keeps the resume offset recorded at the first jump, because that is where the name
              // ends in the record being read.
              int resume = continuationOffset;
              if (resume < 0) {
                  resume = offset + 2;
              }
              offset = pointer;
              continuationOffset = resume;
              jumps += 1;
          } else if (labelLength == 0) {
              // A zero byte ends the name; without any pointer, parsing resumes just after it.
              int resume = continuationOffset;
              if (resume < 0) {
                  resume = offset + 1;
              }
              return new DnsName(Joiner.joinToString(labels, ".",
                      null, null, null, 62), resume);
          } else if (labelLength > 63) {
              // Length bytes from 64 to 191 are neither labels nor pointers, so the name is
              // rejected.
              return null;
          } else {
              int next = offset + 1;
              // A label running past the limit makes the whole name invalid.
              if (next + labelLength > length) {
                  return null;
              }
              Charset charset = StandardCharsets.US_ASCII;
              Intrinsics.checkNotNullNamed(charset, "US_ASCII");
              labels.add(new String(data, next, labelLength, charset));
              offset = next + labelLength;
          }
      }
      // Running off the end without a terminating zero byte yields null.
      return null;
  }

  /**
   * Encodes text as a single segment, picks the smallest version 1..40 that fits at
   * error-correction level 2, then raises the level if the same version can hold more correction.
   * The packed codewords go to QrSymbol, whose modules are drawn black on white.
   */
  public static Bitmap encodeQrCode(String text) {
      int dataLen = text.length();
      // Text must have 1 to 2048 characters, otherwise IllegalArgumentException.
      if (!(1 <= dataLen && dataLen < 2049)) {
          throw new IllegalArgumentException("Failed requirement.");
      }

      Pattern numericPattern = QrSegment.NUMERIC_PATTERN;
      List<QrSegment> segments = new ArrayList<>();
      if (!text.equals("")) {
          // Mode choice: digits only uses numeric mode, text matching the alphanumeric pattern
          // uses alphanumeric mode, and anything else is encoded as UTF-8 bytes.
          if (QrSegment.NUMERIC_PATTERN.matcher(text).matches()) {
              if (!QrSegment.NUMERIC_PATTERN.matcher(text).matches()) {
                  throw new IllegalArgumentException("String contains non-numeric characters");
              }
              BitArrayWriter bb = new BitArrayWriter();
              for (int i = 0; i < text.length(); ) {
                  // Digits go in groups of up to three, and each group takes n*3+1 bits: 3 digits
                  // use 10 bits, 2 use 7 and 1 uses 4. "12345" is 123 in 10 bits plus 45 in 7
                  // bits, 17 bits in all.
                  int n = Math.min(text.length() - i, 3);
                  int j = i + n;
                  bb.writeBits(Integer.parseInt(text.subSequence(i, j).toString()), n * 3 + 1);
                  i = j;
              }
              segments.add(new QrSegment(QrMode.NUMERIC, text.length(), bb));
          } else {
              Pattern alphanumericPattern = QrSegment.ALPHANUMERIC_PATTERN;
              if (alphanumericPattern.matcher(text).matches()) {
                  if (!alphanumericPattern.matcher(text).matches()) {
                      throw new IllegalArgumentException("String contains unencodable characters in alphanumeric mode");
                  }
                  // A character's position in this string is its alphanumeric value, so '0' is 0,
                  // 'A' is 10 and ':' is 44.
                  String charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
                  BitArrayWriter bb = new BitArrayWriter();
                  int i;
                  for (i = 0; i + 2 <= text.length(); ) {
                      // Each pair is first*45 + second in 11 bits; "AB" gives 10*45 + 11 = 461.
                      int tmp = charset.indexOf(text.charAt(i)) * 45;
                      tmp += charset.indexOf(text.charAt(i + 1));
                      bb.writeBits(tmp, 11);
                      i += 2;
                  }
                  // With an odd length, the last character is written alone in 6 bits.
                  if (i < text.length())
                      bb.writeBits(charset.indexOf(text.charAt(i)), 6);
                  segments.add(new QrSegment(QrMode.ALPHANUMERIC, text.length(), bb));
              } else {
                  byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
                  Objects.requireNonNull(bytes);
                  BitArrayWriter bb = new BitArrayWriter();
                  for (byte b : bytes) {
                      bb.writeBits(b & 0xFF, 8);
                  }
                  // In byte mode the character count is the number of UTF-8 bytes, so a two-byte
                  // character counts as 2.
                  segments.add(new QrSegment(QrMode.BYTE, bytes.length, bb));
              }
          }
      }
      int version = 1;

      while (true) {
          // The version is chosen by capacity at level 2, so level 2 is the level that always fits
          // once a version is found.
          int dataCapacityBits = QrSymbol.dataCapacityBytes(version, 2) * 8;

          Pattern regex = QrSegment.NUMERIC_PATTERN;
          int result;
          long bitLength = 0L;
          Iterator<QrSegment> it = segments.iterator();

          // Total bit length of all segments, or -1 if a segment does not fit this version
          while (true) {
              if (!it.hasNext()) {
                  result = (int) bitLength;
                  break;
              }
              QrSegment seg = it.next();
              Objects.requireNonNull(seg);
              // Selects the character-count width band: 0 for versions 1-9, 1 for 10-26, 2 for
              // 27-40 (for example 10 gives 17/17 = 1).
              int bitWidthIndex = (version + 7) / 17;
              int numBits = seg.mode.charCountBits[bitWidthIndex];
              // A count that does not fit in numBits bits means this version cannot hold the
              // segment, so the result is -1.
              if (seg.numChars < 1 << numBits) {
                  // Each segment costs a 4-bit mode indicator, the count field and its data bits;
                  // seg.bytes.length is a length in bits.
                  bitLength += numBits + 4L + seg.bytes.length;
                  if (bitLength <= 0x7FFFFFFFL) {
                      continue;
                  }
              }
              // Also reached when the running total passes Integer.MAX_VALUE.
              result = -1;
              break;
          }

          if (result != -1 && result <= dataCapacityBits) {
              // Use the last error correction level whose capacity still holds the data
              int[] levels = Strings.copyPrefix(4);
              // Starts at level 2, which already fits; a later level replaces it only if its
              // capacity still holds the data.
              int newEcl = 2;
              for (int level : levels) {
                  if (result <= QrSymbol.dataCapacityBytes(version, level) * 8) {
                      newEcl = level;
                  }
              }

              // Concatenate all segments into the data bit string
              BitArrayWriter bb = new BitArrayWriter();
              for (QrSegment seg : segments) {
                  // Mode indicator
                  bb.writeBits(seg.mode.modeBits, 4);

                  // Character count
                  int bitWidthIndex = (version + 7) / 17;
                  int numBits = seg.mode.charCountBits[bitWidthIndex];
                  // The count is written in the same width used when measuring the length, so the
                  // measured size and the written bits agree.
                  bb.writeBits(seg.numChars, numBits);

                  // Segment data
                  BitArrayWriter segmentBits = seg.bytes;
                  Objects.requireNonNull(segmentBits);
                  // Stops before bb.length would overflow int while the segment bits are appended.
                  if (Integer.MAX_VALUE - bb.length < segmentBits.length) {
                      throw new IllegalStateException("Maximum length reached");
                  }
                  for (int k = 0; k < segmentBits.length; k++) {
                      bb.bits.set(bb.length, segmentBits.bits.get(k));
                      bb.length++;
                  }
              }

              // Terminator, byte alignment and alternating pad bytes up to capacity
              int capacityBits = QrSymbol.dataCapacityBytes(version, newEcl) * 8;
              // Terminator of up to four zero bits, shortened when less room is left.
              bb.writeBits(0, Math.min(4, capacityBits - bb.length));
              // Zero bits up to the next byte boundary; a length of 20 bits gets 4 more.
              bb.writeBits(0, (8 - bb.length % 8) % 8);
              // The pad bytes alternate between 236 and 17, because 236 ^ 253 = 17 and 17 ^ 253 =
              // 236.
              int pad0 = 236;
              while (bb.length < capacityBits) {
                  bb.writeBits(pad0, 8);
                  pad0 ^= 253;
              }

              // Pack the bits into bytes, most significant bit first
              byte[] dataCodewords = new byte[bb.length / 8];
              // Bit k goes into byte k/8 at position 7 - k%8, most significant bit first; bits 0-7
              // fill byte 0 from its top bit down.
              for (int k = 0; k < bb.length; k++) {
                  int byteIndex = k >>> 3;
                  byte current = dataCodewords[byteIndex];
                  if (k < 0 || k >= bb.length) {
                      throw new IndexOutOfBoundsException();
                  }
                  // ORs into the current byte, so bits written earlier into the same byte are
                  // kept.
                  dataCodewords[byteIndex] = (byte) ((bb.bits.get(k) ? 1 : 0) << 7 - (k & 7) | current);
              }

              QrSymbol qrCode = new QrSymbol(dataCodewords, version, newEcl);

              // Render the modules with a quiet zone into a square bitmap
              int moduleCount = qrCode.size;  // Grid size, in modules
              // The module count plus two quiet-zone widths gives the drawn width in modules.
              int quietZoneWidth = 4; // Margin around the symbol, in modules
              int maxTargetSideLength = 720;
              int minModuleScale = 1;

              int totalModules = moduleCount + quietZoneWidth * 2;
              // Whole-pixel scaling that fits within 720 px. Version 1 has 21 modules, so 29 in
              // all, scale 720/29 = 24 and an image 696 px wide.
              int scale = maxTargetSideLength / totalModules;
              // Very large symbols still get one pixel per module, so the image may then be wider
              // than 720 px.
              if (scale < minModuleScale) scale = minModuleScale;

              int imageSide = totalModules * scale;

              int[] pixels = new int[imageSide * imageSide];
              // Fills with opaque white first, so the quiet zone and light modules need no further
              // drawing.
              for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFFFFFFFF;
              boolean[][] modules = (boolean[][]) qrCode.modules;
              for (int y = 0; y < moduleCount; y++) {
                  for (int x = 0; x < moduleCount; x++) {
                      if (x < 0 || x >= moduleCount || y < 0 || y >= moduleCount) continue;
                      if (modules[y][x]) {
                          // Offsets by the quiet zone so the symbol sits inside the margin.
                          int px = (x + quietZoneWidth) * scale;
                          int py = (y + quietZoneWidth) * scale;
                          for (int j = py; j < py + scale; j++) {
                              int row = j * imageSide;
                              for (int i = px; i < px + scale; i++) {
                                  pixels[row + i] = 0xFF000000;
                              }
                          }
                      }
                  }
              }

              Bitmap.Config cfg = Bitmap.Config.ARGB_8888;

              Bitmap bmp = Bitmap.createBitmap(pixels, imageSide, imageSide, cfg);
              Intrinsics.checkNotNullNamed(bmp, "createBitmap(...)");
              return bmp;
          }

          // After version 40 fails there is nothing larger to try, so QrException is thrown.
          if (version >= 40) {
              String msg;
              // -1 means a character count overflowed its field, so no bit total exists to report.
              if (result != -1) {
                  msg = String.format("Data length = %d bits, Max capacity = %d bits", result, dataCapacityBits);
              } else {
                  msg = "Segment too long";
              }

              throw new QrException(msg);
          }

          ++version;
      }
  }


    /**
     * Emits cue segments starting at state.startTimeUs, then, when outputAllCues is set, the
     * segments before it. Example with events at 0, 10, 20 µs and start 5: emits [5,10) and the
     * events from 10 onward, then event segments before 0 (none), then [0,5).
     */
    public static void emitTrimmed(Subtitle timeline, SubtitleParser.OutputOptions state, Consumer<CuesWithTiming> onSegment) {
        // The value tested is media3's C.TIME_UNSET, meaning no start time, so everything is
        // emitted from index 0.
        int startPosition = state.startTimeUs == -9223372036854775807L ? 0 : timeline.getNextEventTimeIndex(state.startTimeUs);
        // No event after the start means none is emitted in the forward pass.
        if (startPosition == -1) {
            startPosition = timeline.getEventTimeCount();
        }
        // Steps back so an event exactly at the start time is emitted whole rather than skipped.
        if (startPosition > 0 && timeline.getEventTime(startPosition - 1) == state.startTimeUs) {
            startPosition--;
        }
        boolean emitTrailingSegment = false;
        // When the start falls strictly inside a segment with cues, the part from the start to the
        // next event is emitted first.
        if (state.startTimeUs != -9223372036854775807L && startPosition < timeline.getEventTimeCount()) {
            List samples = timeline.getCues(state.startTimeUs);
            long leadingSegmentDuration = timeline.getEventTime(startPosition) - state.startTimeUs;
            if (!samples.isEmpty() && timeline.getEventTime(startPosition) > state.startTimeUs) {
                emitTrailingSegment = true;
                Consumer<CuesWithTiming> consumer = onSegment;
                consumer.accept(new CuesWithTiming(samples, state.startTimeUs, leadingSegmentDuration));
            }
        }
        // Each event from startPosition is delegated to emitSegment, which skips empty or
        // zero-length segments.
        for (int i = startPosition; i < timeline.getEventTimeCount(); i++) {
            emitSegment(timeline, i, onSegment);
        }
        // Events before the start are emitted after the forward pass.
        if (state.outputAllCues) {
            // When the segment containing the start was split, its event is left out here and only
            // its earlier part is emitted below.
            for (int i = 0; i < (emitTrailingSegment ? startPosition - 1 : startPosition); i++) {
                emitSegment(timeline, i, onSegment);
            }
            // The earlier part runs from the previous event time to the start time, so the two
            // parts cover the original segment.
            if (emitTrailingSegment) {
                List prevSamples = timeline.getCues(state.startTimeUs);
                long prevStartTimeUs = timeline.getEventTime(startPosition - 1);
                long prevSegmentDuration = state.startTimeUs - timeline.getEventTime(startPosition - 1);

                Consumer<CuesWithTiming> consumer = onSegment;
                consumer.accept(new CuesWithTiming(prevSamples, prevStartTimeUs, prevSegmentDuration));
            }
        }
    }

    /**
     * Big-endian 32-bit value widened to long, so values of 2^31 and above stay positive. There is
     * no bounds check, so the caller must supply four bytes from offset.
     */
    public static long readUnsignedInt(
      int offset,
      byte[] buffer) {
    return ((buffer[offset] & 0xFFL) << 24)
        | ((buffer[offset + 1] & 0xFFL) << 16)
        | ((buffer[offset + 2] & 0xFFL) << 8)
        | ((buffer[offset + 3] & 0xFFL));
  }

  /**
   * Returns the big-endian 16-bit value at position, or null when both bytes do not fit before
   * limit; position 10 with limit 12 is accepted.
   */
  public static Integer readUnsignedShort(byte[] array, int position, int limit) {
    boolean inRange = position >= 0 && (position + 1) < limit;
    if (inRange) {
      int high = (array[position] & 0xFF) << 8;
      int low = (array[position + 1] & 0xFF);
     return high | low;
    } else {
      return null;
    }
  }

  /**
   * Writes a zero byte and then the low 8 bits of value; higher bits are dropped, so 300 is
   * written as 0, 44.
   */
  public static void writeBytePair(ByteArrayOutputStream baos, int value) {
    baos.write(0);
    baos.write(value & 0xFF);
  }

/**
 * Writes a 1 or 0 presence marker before the parcelable, so the reading side must read the int
 * first to know whether a parcelable follows.
 */
public static void writeNullableParcelable(Parcel out, Parcelable parcelable) {
  if (parcelable != null) {
    out.writeInt(1);
    parcelable.writeToParcel(out, 0);
  } else {
    out.writeInt(0);
  }
}


/**
 * Serializes recursively into builder with no whitespace. Object entries follow the map's
 * iteration order and array elements follow list order.
 */
public static void writeJsonValue(StringBuilder builder, JsonValue json) {
  if (json instanceof JsonObject) {
  builder.append('{');
    int index = 0;
    // index counts entries written so far; entries after the first are preceded by a comma.
    Iterator iterator = ((JsonObject) json).content.entrySet().iterator();
    while (iterator.hasNext()) {

        Map.Entry entry = (Map.Entry) iterator.next();
        int index2 = index + 1;
        // Guards the int counter against wrapping negative on very large collections.
        if (index < 0) {
          ArrayLists.throwIndexOverflow();
          throw null;
        }
        String key = (String) entry.getKey();
        JsonValue value = (JsonValue) entry.getValue();

      if (index > 0) {
        builder.append(',');
      }
      writeJsonString(builder, key);
      builder.append(':');
     writeJsonValue(builder, value);
      index = index2;
    }
    builder.append('}');
  } else if (json instanceof JsonArray) {
    builder.append('[');
    Iterator iterator = ((JsonArray) json).content.iterator();
    int index = 0;
    while (iterator.hasNext()) {

      JsonValue element = (JsonValue)iterator.next();
      int index2 = index + 1;
      if (index < 0) {
        ArrayLists.throwIndexOverflow();
        throw null;
      }
      if (index > 0) {
        builder.append(',');
      }
      writeJsonValue(builder, element);
      index = index2;
    }
    builder.append(']');
  } else if (json instanceof JsonString) {
    writeJsonString(builder, ((JsonString) json).content);
  } else if (json instanceof JsonNumber) {
    JsonNumber primitive = (JsonNumber) json;
    double value = primitive.value;
    // NaN and infinities have no JSON form, so they are rejected.
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      throw new IllegalArgumentException("JSON numbers must be finite");
    }
    // Integral values are written without a fraction, so 3.0 becomes "3" and 2.5 stays "2.5".
    long truncated = (long) primitive.value;
    // Values beyond the long range saturate in the cast and compare unequal, so 1e20 is written as
    // "1.0E20".
    if (primitive.value == (double) truncated) {
      builder.append(truncated);
    } else {
      builder.append(primitive.value);
    }
  } else if (json instanceof JsonLiteral) {
    // Literal content is appended raw, without quotes or escaping.
    builder.append(((JsonLiteral) json).content);
  } else {
    // JsonNull is written as null; any other type ends in UnreachableException.
    if (!Intrinsics.objectsEqual(json, JsonNull.INSTANCE)) {
      throw new UnreachableException();
    }
    builder.append("null");
  }
}

/**
 * Writes value as a quoted JSON string. Short escapes cover backspace, tab, newline, form feed,
 * carriage return, quote and backslash.
 */
public static void writeJsonString(StringBuilder builder, String value) {
  builder.append('"');
  for (int i = 0; i < value.length(); i++) {
    char ch = value.charAt(i);
    switch (ch) {
      case '\b':
        builder.append("\\b");
        break;
      case '\t':
        builder.append("\\t");
        break;
      case '\n':
        builder.append("\\n");
        break;
      case '\f':
        builder.append("\\f");
        break;
      case '\r':
        builder.append("\\r");
        break;
      case '"':
        builder.append("\\\"");
        break;
      case '\\':
        builder.append("\\\\"); // two chars: backslash, backslash
        break;
      default:
        if (ch < ' ') {
          builder.append("\\u");
          CommonUtils.checkRadix(16);
          String hex = Integer.toString(ch, 16);
          Intrinsics.checkNotNullNamed(hex, "toString(...)");
          builder.append(StringExt.padStart(4, hex));
        } else {
          // Characters from 0x20 up, including non-ASCII and '/', are copied unchanged.
          builder.append(ch);
        }
    }
  }
  builder.append('"');
}


  /**
   * Builds the message for an index already known to be out of range: negative indices are
   * reported first, then a negative size throws IllegalArgumentException, and otherwise the index
   * is reported as above size.
   */
  public static String checkIndexMessage(
      String desc,
      int index,
      int size) {
    if (index < 0) {
      return format("%s (%s) must not be negative", desc, index);
    }
    if (size < 0) {
      throw new IllegalArgumentException(Strings.concatPrefix(size, "negative size: "));
    }

    return format("%s (%s) must not be greater than size (%s)", desc, index, size);
  }

  public static void checkArgument(
      boolean expression,
      String errorMessageTemplate,
      long p1) {
    if (!expression) {
      // The message is formatted only when the check fails.
      String message = format(errorMessageTemplate, p1);
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Valid indices run from 0 to size - 1; index 3 with size 3 gives "index (3) must be less than
   * size (3)".
   */
  public static void checkElementIndex(int index, int size) {
    if (index >= 0 && index < size) {
      return;
    }
    String message;
    // A negative index is reported without looking at size.
    if (index >= 0) {
      if (size < 0) {
        throw new IllegalArgumentException(Strings.concatPrefix(size, "negative size: "));
      }
      message = format("%s (%s) must be less than size (%s)", "index", index, size);
    } else {
      message = format("%s (%s) must not be negative", "index", index);
    }
    throw new IndexOutOfBoundsException(message);
  }

  /**
   * Only the first size slots are checked; the first null found is reported by its index.
   */
  public static void checkNoNullElements(int size, Object[] elements) {
    for (int i = 0; i < size; i++) {
      if (elements[i] == null) {
        throw new NullPointerException(Strings.concatPrefix(i, "at index "));
      }
    }
  }


  public static void checkNotNull(Object reference, String errorMessage) {
    if (reference == null) {
      throw new NullPointerException(errorMessage);
    }
  }

  /**
   * A position may equal size, since it can sit after the last element; index 3 with size 3
   * passes.
   */
  public static void checkPositionIndex(int index, int size) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(checkIndexMessage("index", index, size));
    }
  }

  public static void checkPositionIndexes(int start, int end, int size) {
    // A bad start is reported first, then a bad end, then an end before the start; start 2, end 1,
    // size 5 gives "end index (1) must not be less than start index (2)".
    if (start < 0 || end < start || end > size) {
      String message =
          start < 0 || start > size
              ? checkIndexMessage("start index", start, size)
              : end < 0 || end > size
                  ? checkIndexMessage("end index", end, size)
                  : format(
                      "end index (%s) must not be less than start index (%s)",
                      end,
                      start);
      throw new IndexOutOfBoundsException(message);
    }
  }

  /**
   * Scans [startIndex, endIndex) for the first character on the chosen side of a fixed class:
   * letters, digits, ':', characters from DEL up and control characters other than tab. Returns
   * endIndex when there is none.
   */
  public static int findSeparator(String value, int startIndex, int endIndex, boolean isSeparator) {
    for (int i = startIndex; i < endIndex; i++) {
      char c = value.charAt(i);
      boolean match =
          (c < ' ' && c != '\t')
              || (c >= '\u007F')
              || ('0' <= c && c < '\u003A')
              || ('a' <= c && c < '\u007B')
              || ('A' <= c && c < '\u005B')
              || (c == ':');
      // With isSeparator true, returns the first character outside the class; with false, the
      // first inside it. For "12:30 x" from 0, true gives 5 (the space) and false gives 0.
      if (match == !isSeparator) {
        return i;
      }
    }
    return endIndex;
  }

  /**
   * Maps the entitlement status ordinal, product ordinal and expiry to an access result; any
   * unhandled path keeps REQUIRE_PURCHASE.
   */
  public static AccessResult resolveAccessState(
      EntitlementInfo request,
      long nowMs) {
    // Ordinals 0 to 6 are handled, and anything else throws UnreachableException.
    int ordinal = request.status.ordinal();
    AccessResult result = AccessResult.REQUIRE_PURCHASE;
    Long expiresAt = request.expiresAt;
    ProductType product = request.product;
    switch (ordinal) {
      case 0:
        result = AccessResult.REQUIRE_VERIFICATION;
        break;
      case 1:
        result = AccessResult.OFFER_TRIAL;
        break;
      case 2:
        result = AccessResult.WAIT_FOR_PURCHASE;
        break;
      case 3:
        // Product ordinal 0 keeps REQUIRE_PURCHASE, ordinal 2 is allowed outright, and ordinals 1
        // and 3 depend on expiry.
        switch (product.ordinal()) {
          case 0:
            break;
          case 1:
          case 3:
            // Only allowed while a known expiry lies in the future
            if (expiresAt != null && nowMs < expiresAt) {
              // The comparison is strict, so access ends when nowMs reaches expiresAt.
              result = AccessResult.ALLOW;
            }
            break;
          case 2:
            result = AccessResult.ALLOW;
            break;
          default:
            throw new UnreachableException();
        }
        break;
      case 4:
        // A grace period applies only to SUBSCRIPTION with a known future expiry.
        if (product == ProductType.SUBSCRIPTION && expiresAt != null && nowMs < expiresAt) {
          result = AccessResult.ALLOW_GRACE_PERIOD;
        }
        break;
      case 5:
      case 6:
        break;
      default:
        throw new UnreachableException();
    }
    return result;
  }


 /**
  * Requires an already completed future, otherwise IllegalStateException. Retries get across
  * interrupts and restores the thread's interrupt flag before returning or rethrowing.
  */
 public static Object getUninterruptibly(Future  future) {
   try {
   boolean interrupted = false;
   // The message includes the future's string form through format.
   if (!future.isDone()) {
       throw new IllegalStateException(format("Future was expected to be done: %s", future));
   }
   while (true) {
   Object value;
   try {
       value = future.get();
   } catch (InterruptedException unused) {
       // The interrupt is remembered instead of propagated, and get is retried; the future is
       // done, so the retry returns or throws.
       interrupted = true;
       continue;
     } catch (Throwable th) {
       // Restores the interrupt flag before a failure propagates, so the interrupt is not lost.
       if (interrupted) {
         Thread currentThread = Thread.currentThread();
         currentThread.interrupt();
       }
          throw th;
     }
   if (interrupted) {
   Thread currentThread2 = Thread.currentThread();
   currentThread2.interrupt();
 }
   return value;
   }
   } catch (Throwable thrown) {
     // Rethrows any throwable, including checked ones such as ExecutionException, unchanged and
     // without a throws clause.
     throw sneakyThrow(thrown);
   }
 }


  /**
   * Reads the 4-bit sampling-frequency index. Value 15 means an explicit 24-bit frequency follows,
   * 0 to 12 look up the table, and 13 and 14 are rejected as malformed.
   */
  public static int parseSamplingFrequency(ParsableBitArray bitArray) throws ParserException {
    int samplingFrequency;

    int index = bitArray.readBits(4);
    // The explicit form needs 24 more bits; fewer left is a malformed header.
    if (index == 15) {
      if (bitArray.bitsLeft() < 24) {
        throw ParserException.createForMalformedContainer("AAC header insufficient data", null);
      }
      samplingFrequency = bitArray.readBits(24);
    } else if (index < 13) {
      samplingFrequency = samplingFrequencies[index];
    } else {
      throw ParserException.createForMalformedContainer("AAC header wrong Sampling Frequency Index", null);
    }
    return samplingFrequency;
  }

 /**
  * Wraps value in Guava's Optional, which is absent for null.
  */
 public static com.google.common.base.Optional ofNullable(Object value) {
   return com.google.common.base.Optional.fromNullable(value);
 }

  /**
   * Returns the element as an Integer only when its numeric value is a whole number within int
   * range, and null for null or non-numeric elements.
   */
  public static Integer asInteger(JsonValue element) {
    if (element == null) {
      return null;
    }
    Double d = JsonValues.asDouble(element);
    if (d == null) {
      return null;
    }
    double primitive = d;
    // The cast truncates toward zero and saturates at the int limits.
    int i = (int) primitive;
    Integer result = Integer.valueOf(i);
    // Compares the int back against the double: 3.0 gives 3, 3.5 gives null, and 3e10 saturates to
    // Integer.MAX_VALUE, so it also gives null.
    boolean isExactInt = result == primitive;
    if (!isExactInt) {
      result = null;
    }
    return result;
  }

  /**
   * Only 4-byte IPv4 addresses can qualify; any other length is false.
   */
  public static boolean isPrivateAddress(byte[] addr) {
    if (addr.length != 4) {
      return false;
    } else {
      int first = addr[0] & 0xFF;
      int second = addr[1] & 0xFF;
      return (first == 10)
          || (first == 172 && 16 <= second && second < 32)
          || (first == 192 && second == 168)
          || (first == 100 && 64 <= second && second < 128);
    }
  }

  /**
   * Copies the stream into a temp file and loads the typeface from its path. Returns null when no
   * temp file is available, the copy fails or loading throws a RuntimeException.
   */
  public Typeface createFromStream(Context context, InputStream stream) {
    File tempFile = TypefaceCompatUtil.getTempFile(context);
    if (tempFile == null) {
      return null;
    }
    try {
      // The typeface is loaded from the file path, so the copy must finish before the file is
      // deleted in finally.
      if (TypefaceCompatUtil.copyToFile(tempFile, stream)) {
      return  Typeface.createFromFile(tempFile.getPath());
      }
    } catch (RuntimeException e) {
      // The finally block still runs, so the temp file is removed on this path too.
      return null;
    } catch (Throwable t) {
      tempFile.delete();
      throw t;
    } finally {
      // Runs after every outcome, so no temp file is left behind.
      tempFile.delete();
    }
    return null;
  }

  /**
   * Same temp-file flow as createFromStream, but the bytes are copied from resources identified by
   * cookie.
   */
  public Typeface createFromResource(
      Context context,
      Resources resources,
      int cookie,
      String javaAsset) {
    File tempFile = TypefaceCompatUtil.getTempFile(context);
    if (tempFile == null) {
      return null;
    }
    try {
      if (TypefaceCompatUtil.copyToFile(tempFile, resources, cookie)) {
      return  Typeface.createFromFile(tempFile.getPath());
      }
    } catch (RuntimeException e) {
      return null;
    } finally {
      tempFile.delete();
    }
    return null;
  }

  public abstract Typeface createFromFontInfo(
      Context context,
      FontRequest request,
      Resources resources);

  public abstract Typeface createFromFontFiles(
      Context context, FontFileResourceEntry[] fontFiles);

  // Picks the font whose weight is closest to 400, preferring a non-italic one on ties.
  public FontFileResourceEntry findBestMatch(FontFileResourceEntry[] fonts) {
    FontFileResourceEntry match = null;
    int minimumDistance = Integer.MAX_VALUE;
    for (FontFileResourceEntry font : fonts) {
      // Weight distance is doubled so the italic penalty of 1 only breaks ties: 700 upright scores
      // 600, 400 italic scores 1 and 400 upright scores 0.
      int distance = Math.abs(font.getWeight() - 400) * 2 + (font.isItalic() ? 1 : 0);
      // The comparison is strict, so among equal scores the first font in the array wins.
      if (match == null || minimumDistance > distance) {
        match = font;
        minimumDistance = distance;
      }
    }
    // Null when fonts is empty.
    return match;
  }

  /**
   * Generic erasure makes the cast to T unchecked at runtime, so any throwable leaves without
   * being declared; the RuntimeException return type lets callers write throw sneakyThrow(t), but
   * it never actually returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
