/*
 * A TrackOutput that collects incoming samples in its own SampleQueue and reads them back as soon
 * as sample metadata closes a sample. Each drained sample is decoded by the host's event decoder.
 * Matching DASH event messages become PendingEvent messages on the host's handler. After draining,
 * the queue's dataQueue listener receives the time of the last queued sample, or -1 when the queue
 * is empty.
 */
package app.core;

import android.os.Handler;

import java.io.EOFException;

public final class EmsgTrackOutput implements TrackOutput {

   public final DecoderInputBuffer2 buffer;
   public final FormatHolder formatHolder;
   public long lastEventTimeUs;
   public final MinTimestampTracker host;
   public final SampleQueue sampleQueue;

    public EmsgTrackOutput(MinTimestampTracker minTimestampTracker, Allocator allocator) {
      this.host = minTimestampTracker;
      this.sampleQueue = new SampleQueue(allocator, null, null);
      this.formatHolder = new FormatHolder(19, false);
      this.buffer = new DecoderInputBuffer2(1);
      // Starts at the same sentinel value that marks an unparsed message time in
      // outputSampleMetadata.
      this.lastEventTimeUs = -9223372036854775807L;
   }

   @Override
   public final void appendData(ParsableBuffer parsableBuffer, int i, int i2) {
      SampleQueue sampleQueue = this.sampleQueue;
      sampleQueue.getClass();
      sampleQueue.append(parsableBuffer, i, 0);
   }

   @Override
   public final void appendEncryptionData(int i, ParsableBuffer parsableBuffer) {
      // Encryption data is appended as ordinary sample bytes, with no separate handling.
      appendData(parsableBuffer, i, 0);
   }

   @Override
   public final void outputSampleMetadata(long j, int i, int i2, int i3, CryptoData cryptoData) {
      this.sampleQueue.outputSampleMetadata(j, i, i2, i3, cryptoData);
      // Drains every sample the queue holds, so each event is decoded as soon as its metadata
      // arrives.
      while (this.sampleQueue.hasNextSample(false)) {
         DecoderInputBuffer2 decoderInputBuffer2 = this.buffer;
         decoderInputBuffer2.clear();
         // Only a -4 result is treated as a filled buffer. Any other result leaves the buffer
         // null, and that iteration is skipped.
         if (this.sampleQueue.readBuffer(this.formatHolder, decoderInputBuffer2, 0, false) == -4) {
            decoderInputBuffer2.flip();
         } else {
            decoderInputBuffer2 = null;
         }
         if (decoderInputBuffer2 != null) {
            long j2 = decoderInputBuffer2.timeUs;
            DecodedMetadata decode = this.host.eventDecoder.decode(decoderInputBuffer2);
            if (decode != null) {
               // Only the first decoded entry is examined. Any further entries in the same sample
               // are ignored.
               EventMessage eventMessage = (EventMessage) decode.entries[0];
               String str = eventMessage.schemeIdUri;
               String str2 = eventMessage.value;
               // Only the urn:mpeg:dash:event:2012 scheme with value "1", "2" or "3" is acted on.
               // Other event messages are decoded and then dropped.
               if ("urn:mpeg:dash:event:2012".equals(str) && ("1".equals(str2) || "2".equals(str2) || "3".equals(str2))) {
                  long j3 = -9223372036854775807L;
                  try {
                     // The message bytes are read as a UTF-8 decimal number. A parse failure
                     // leaves the sentinel in place, so no event is sent.
                     j3 = Util.parseLong(Util.toUtf8(eventMessage.messageData));
                  } catch (ParserException unused) {
                  }
                  if (j3 != -9223372036854775807L) {
                     // The event pairs the sample's own time with the parsed value and is posted
                     // to the host handler with message code 1.
                     PendingEvent pendingEvent = new PendingEvent(j2, j3);
                     Handler handler = this.host.handler;
                     handler.sendMessage(handler.obtainMessage(1, pendingEvent));
                  }
               }
            }
         }
      }
      SampleQueue sampleQueue2 = this.sampleQueue;
      TimestampListener timestampListener = sampleQueue2.dataQueue;
      // Size and time are read together under the queue's lock so they stay consistent. The
      // listener is called outside the lock. The parameter j is reused to hold the reported time.
      synchronized (sampleQueue2) {
         int i4 = sampleQueue2.size;
         j = i4 == 0 ? -1L : sampleQueue2.timeUsAt(i4);
      }
      timestampListener.onTimestamp(j);
   }

   @Override
   public final int peekData(DataReader dataReader, int i, boolean z) throws EOFException, ReadException, SourceException, StreamException, InputException, DataException, TransferException {
      return readData(dataReader, i, z);
   }

   @Override
   public final int readData(DataReader dataReader, int i, boolean z) throws EOFException, ReadException, SourceException, StreamException, InputException, DataException, TransferException {
      SampleQueue sampleQueue = this.sampleQueue;
      sampleQueue.getClass();
      return sampleQueue.readFrom(dataReader, i, z);
   }

   @Override
   public final void setFormat(Format2 format2) {
      this.sampleQueue.setFormat(format2);
   }
}
