package app.core;

/**
 * A {@link SeekMap} for files with a constant bit-rate.
 */
public class ConstantBitrateSeekMap3 implements SeekMap {

  public final long dataSize;
  public final long dataStart;
  public final int blockSize;
  public final int bitrate;
  public final boolean unbounded;
  public final long dataLength;
  public final long durationUs;

  /**
   * @param inputLength The length of the stream in bytes, or -1 if unknown.
   * @param firstFramePosition The position (byte offset) of the start of the media (i.e. the start of
   *     the first frame) in the stream.
   * @param bitrate The bitrate.
   * @param frameSize The size of each frame in bytes, or -1 if unknown.
   * @param unbounded Whether seeking is allowed when the length is unknown.
   */
  public ConstantBitrateSeekMap3(
      long inputLength,
      long firstFramePosition,
      int bitrate,
      int frameSize,
      boolean unbounded) {
    this.dataSize = inputLength;
    this.dataStart = firstFramePosition;
    // An unknown frame size counts as 1 byte, so positions are not rounded to frames.
    this.blockSize = frameSize == -1 ? 1 : frameSize;
    this.bitrate = bitrate;
    this.unbounded = unbounded;
    if (inputLength == -1L) {
      this.dataLength = -1L;
      this.durationUs = -9223372036854775807L;
    } else {
      this.dataLength = inputLength - firstFramePosition;
      // For example, 1,000,000 data bytes at 128000 bit/s give 1,000,000 * 8 * 1,000,000 / 128000
      // = 62,500,000 us.
      this.durationUs =
          getTimeUsAtPosition(inputLength, firstFramePosition, bitrate);
    }
  }

  @Override
  public boolean isSeekable() {
    return dataLength != -1L
        || unbounded;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    // With an unknown length and seeking not allowed, only the data start is offered.
    if (dataLength == -1L && !unbounded) {
      SeekPoint startSeekPoint = new SeekPoint(/* timeUs= */ 0, dataStart);
      return new SeekPoints(startSeekPoint, startSeekPoint);
    }
    // For example, 128000 bit/s at 1 s gives 16000 bytes. The value is rounded down to a frame
    // boundary and, with a known length, capped at the start of the last whole frame.
    long positionOffset = bitrate * timeUs / (8 * 1000000L);
    positionOffset = (positionOffset / blockSize) * blockSize;
    if (dataLength != -1L) {
      positionOffset = Math.min(positionOffset, dataLength - blockSize);
    }
    positionOffset = Math.max(positionOffset, 0);
    long position = dataStart + positionOffset;
    long seekTimeUs = getTimeUsAtPosition(position, dataStart, bitrate);
    SeekPoint seekPoint = new SeekPoint(seekTimeUs, position);
    // A second point is added when the first falls before the target and the next frame still
    // starts inside the input.
    if (dataLength != -1L && seekTimeUs < timeUs) {
      if (position + blockSize < dataSize) {
        long secondSeekPosition = position + blockSize;
        long secondSeekTimeUs = getTimeUsAtPosition(secondSeekPosition, dataStart, bitrate);
        SeekPoint secondSeekPoint = new SeekPoint(secondSeekTimeUs, secondSeekPosition);
        return new SeekPoints(seekPoint, secondSeekPoint);
      }
    }
    return new SeekPoints(seekPoint, seekPoint);
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }

  private static long getTimeUsAtPosition(long position, long dataStart, int bitrate) {
    // The bitrate must be positive, since it is the integer divisor.
    return Math.max(0, position - dataStart) * 8 * 1000000L / bitrate;
  }

}
