/*
 * Decoder contract for flushing, counting outputs and taking input byte ranges.
 */
package app.core;

public interface DecoderCodec {
    void flush();

    int getOutputCount();

    void queueInput(byte[] data, int offset, int length, SampleSink sink, Callback callback);

    DecodedBuffer dequeueInput(byte[] data, int offset, int length);
}
