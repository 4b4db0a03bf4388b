/*
 * TrackOutput that forwards every call to activeOutput until a sample at or after switchTimeUs
 * arrives, then sends all later calls to its own NullTrackOutput. setFormat first merges in the
 * format given at construction, when there is one. activeOutput is never set by the constructor,
 * so callers must assign it before any forwarding call. Switching is skipped only when
 * switchTimeUs holds -9223372036854775807L.
 */
package app.core;

import java.io.EOFException;

public final class TrackOutputSwitcher implements TrackOutput {
    /**
     * Target of all forwarded calls. Outside code replaces it, or outputSampleMetadata swaps in
     * sampleBuffer.
     */
    public TrackOutput activeOutput;
    public Format2 currentFormat;
    public final Format2 outputSink;
    public long switchTimeUs;
    public final int trackId;
    /**
     * Receives everything once the switch time is reached.
     */
    public final NullTrackOutput sampleBuffer = new NullTrackOutput();

    public TrackOutputSwitcher(int id, int trackId, Format2 format) {
        this.trackId = trackId;
        this.outputSink = format;
    }

    @Override // app.core.TrackOutput
    public final void appendEncryptionData(int size, ParsableBuffer buffer) {
        // Delegates to Strings.submitWith with this output, the buffer and the size, rather than
        // to activeOutput.
        Strings.submitWith(this, buffer, size);
    }

    @Override // app.core.TrackOutput
    public final void appendData(ParsableBuffer output, int length, int size) {
        TrackOutput trackOutput = this.activeOutput;
        // Forwards the buffer and length to the active output's appendEncryptionData.
        trackOutput.appendEncryptionData(length, output);
    }

    @Override // app.core.TrackOutput
    public final void outputSampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        long switchTime = this.switchTimeUs;
        // Samples from the switch time on go to the sample buffer
        if (switchTime != -9223372036854775807L && timeUs >= switchTime) {
            // One-way switch: nothing here sets activeOutput back. With switchTimeUs 5000000, a
            // sample at 4999999 goes to the previous output, and one at 5000000 makes the switch.
            this.activeOutput = this.sampleBuffer;
        }
        TrackOutput trackOutput = this.activeOutput;
        trackOutput.outputSampleMetadata(timeUs, flags, size, offset, cryptoData);
    }

    @Override // app.core.TrackOutput
    public final void setFormat(Format2 format) {
        // When a format was given at construction, the incoming format is merged with it before
        // use.
        Format2 override = this.outputSink;
        if (override != null) {
            format = format.merge(override);
        }
        // Kept so the last merged format can be read after the call.
        this.currentFormat = format;
        TrackOutput trackOutput = this.activeOutput;
        trackOutput.setFormat(format);
    }

    @Override // app.core.TrackOutput
    public final int readData(DataReader input, int length, boolean allowEndOfInput) throws EOFException, WrappedException, DrmInitData, SampleReadError, CryptoError, SessionKeyFetchError, KeyIdUnsupported {
        TrackOutput trackOutput = this.activeOutput;
        // Both readData and peekData end up calling the active output's peekData, because peekData
        // here delegates back to readData.
        return trackOutput.peekData(input, length, allowEndOfInput);
    }

    @Override // app.core.TrackOutput
    public final int peekData(DataReader input, int length, boolean allowEndOfInput) throws EOFException, WrappedException, DrmInitData, SampleReadError, CryptoError, SessionKeyFetchError, KeyIdUnsupported {
        return readData(input, length, allowEndOfInput);
    }
}
