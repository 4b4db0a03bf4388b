/*
 * Sink for one track's extracted media. It accepts the track format, sample bytes read or peeked
 * from a DataReader or copied from a buffer, per-sample metadata with optional encryption data,
 * and fragments of encryption data.
 */
package app.core;

import java.io.EOFException;

public interface TrackOutput {

    void setFormat(Format2 format2);

    void appendData(ParsableBuffer byteRead, int length, int allowEndOfInput);

    int readData(DataReader input, int length, boolean allowEndOfInput) throws EOFException, WrappedException, BaseComponent, SampleReadError, CryptoError, TrackError, UnknownFormatError;
    int peekData(DataReader input, int length, boolean allowEndOfInput) throws EOFException, WrappedException, BaseComponent, SampleReadError, CryptoError, TrackError, UnknownFormatError;

    void outputSampleMetadata(
            long timeStamp, int startWallClock, int curFrameCount, int readFrameCount, CryptoData encryptionData);

    void appendEncryptionData(int size, ParsableBuffer fragment);

}
