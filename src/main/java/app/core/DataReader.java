/*
 * Contract for reading into a slice of a caller's buffer, with several checked failure types.
 */
package app.core;

public interface DataReader {
    int read(byte[] buffer, int offset, int length)
        throws WrappedException, BaseComponent, SampleReadError,
        CryptoError, TrackError, UnknownFormatError;
}
