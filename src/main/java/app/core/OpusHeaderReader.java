/*
 * Recognises Opus identification and comment packets by their eight-byte magic prefixes and turns
 * them into the stream's format: the head packet creates the format, and the tags packet merges
 * parsed comment metadata into it. readHeaders returns true for either header packet and false for
 * anything else. The headersParsed flag, cleared only by reset(true), makes the tags packet take
 * effect once.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;

public final class OpusHeaderReader extends HeaderReader {
  public static final byte[] HEAD_MAGIC =
      new byte[] {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd'};
  public static final byte[] TAGS_MAGIC =
      new byte[] {'O', 'p', 'u', 's', 'T', 'a', 'g', 's'};

  public boolean headersParsed;

  public static boolean matchesPrefix(
      ParsableBuffer buffer, byte[] prefix) {
    // Peeks without consuming: with too few bytes left it returns false at once, otherwise the
    // read position is restored after the copy.
    if (buffer.bytesLeft() < prefix.length) {
      return false;
    }
    int position = buffer.position;
    byte[] candidate = new byte[prefix.length];
    buffer.readBytes(candidate, 0, prefix.length);
    buffer.setPosition(position);
    return Arrays.equals(candidate, prefix);
  }

  @Override
  public long packetDurationUs(ParsableBuffer buffer) {
    byte config = buffer.data[0];
    byte control = buffer.data.length > 1 ? buffer.data[1] : 0;
    long packetSamples = Ranges.tocToSamples(config, control);
    return sampleRate * packetSamples / 1_000_000L;
  }

  @Override
  public boolean readHeaders(
      ParsableBuffer buffer, long position, FormatHolder formatHolder) throws DecodeException {
    if (matchesPrefix(buffer, HEAD_MAGIC)) {
      byte[] headerBytes = Arrays.copyOf(buffer.data, buffer.limit);
      int channelCount = headerBytes[9] & 0xFF;
      ArrayList<byte[]> initData = Ranges.buildInitData(headerBytes);
      // A format built by an earlier head packet is kept, and the packet still counts as a header.
      if (formatHolder.format != null) {
        return true;
      }
      FormatBuilder formatBuilder = new FormatBuilder();
      formatBuilder.containerMimeType = Format2Compat.normalize("audio/ogg");
      formatBuilder.sampleMimeType = Format2Compat.normalize("audio/opus");
      formatBuilder.channelCount = channelCount;
      // The sample rate is fixed at 48 kHz rather than read from the header bytes.
      formatBuilder.sampleRate = 48_000;
      formatBuilder.initializationData = initData;
      formatHolder.format = new Format2(formatBuilder);
      return true;
    }

    if (matchesPrefix(buffer, TAGS_MAGIC)) {
      // Tags must follow the head packet, since the merge below needs an existing format.
      Checks.checkNotNull(formatHolder.format);
      if (headersParsed) {
        return true;
      }
      headersParsed = true;
      buffer.skipBytes(TAGS_MAGIC.length);
      String[] tags = (String[]) Ranges.readComments(buffer, false, false).comments;
      Metadata metadata = Ranges.parseComments(StringListUtil.copyOf(tags));
      if (metadata == null) {
        return true;
      }
      FormatBuilder formatBuilder = ((Format2) formatHolder.format).buildUpon();
      formatBuilder.metadata = metadata.mergeWith(((Format2) formatHolder.format).metadata);
      formatHolder.format = new Format2(formatBuilder);
      return true;
    }

    Checks.checkNotNull(formatHolder.format);
    return false;
  }

  @Override
  public void reset(boolean reset) {
    super.reset(reset);
    if (reset) {
      headersParsed = false;
    }
  }
}
