package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * feed and flush treat cache as the key and buffer as a byte stream.
 */
public final class MediaFeeder {
  public final Object owner;
  public Object cache;
  public Serializable lastTimestamp;
  public Object lastSequence;
  public boolean keyframeSeen;
  public Object buffer;

  public MediaFeeder(MirrorPlayback owner) {
    this.owner = owner;
    this.keyframeSeen = true;
    this.buffer = new ByteArrayOutputStream();
  }

  public synchronized void feed(UdpFrame frame) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
      // Only payload type 96 with a non-empty payload is processed; other packets are dropped
      // without notice.
      if (frame.payloadType != 96 || frame.payload.length == 0) return;

      // The key is fetched once and kept. While it is null, frames are dropped and the fetch is
      // tried again on the next frame.
      if (this.cache == null) {
        FairPlayKeys key = FairPlaySession.current.get();
        this.cache = key;
      }
      FairPlayKeys decryptor = (FairPlayKeys) this.cache;
      if (decryptor == null) return;

      // Flush on timestamp change
      Long lastTs = (Long) this.lastTimestamp;
      // Flushing before the new timestamp is stored keeps the previous access unit tagged with its
      // own timestamp.
      if (lastTs != null && lastTs.longValue() != frame.timestamp) {
          flush();
      }
      this.lastTimestamp = frame.timestamp;

      // A gap in the sequence numbers marks the frame as damaged
      Integer lastSeq = (Integer) this.lastSequence;
      // A gap sets keyframeSeen to false, so flush discards the partly received access unit.
      if (lastSeq != null && frame.sequenceNumber != lastSeq.intValue()) {
          this.keyframeSeen = false;
      }
      // Advance expected sequence (wraps at 0xFFFF)
      this.lastSequence = (frame.sequenceNumber + 1) & 0xFFFF;

      // Streams are unencrypted (et 0): FairPlay-encrypted ones are refused at SETUP.
      byte[] decrypted = frame.payload;
      ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.buffer;
      buffer.write(decrypted);

      if (frame.marker) flush();  // marker bit == end of AU
  }

  // Hands the buffered frame to the owner and starts a new buffer
  public void flush() {
      byte[] nalData = ((ByteArrayOutputStream) buffer).toByteArray();
      Long lastTs = (Long) lastTimestamp;
      long timestamp = (lastTs != null) ? lastTs.longValue() : 0L;

      // Damaged or empty access units are dropped, but the state below is reset in either case.
      if (keyframeSeen && nalData != null && nalData.length != 0) {
          byte[] startCode = app.core.NalUnitParser.START_CODE;
          ParsedFrame nalUnit = app.core.NalUnitParser.parseAccessUnit(nalData, Codec.H264);
          if (nalUnit.valid) {
              ((MirrorPlayback) owner).onFrame(nalUnit, timestamp);
          }
      }

      // Clearing lastTimestamp stops the frame after a marker from triggering a second flush.
      lastTimestamp = null;
      keyframeSeen = true;
      buffer = new ByteArrayOutputStream();
  }

  /**
   * Dropping the key makes the next feed fetch the current one.
   */
  public synchronized void reset() {
      cache = null;
      lastTimestamp = null;
      lastSequence = null;
      keyframeSeen = true;
      buffer = new ByteArrayOutputStream();
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
  }
}
