/*
 * A decoder buffer with an extra timeUs timestamp field.
 */
package app.core;

public class SampleBuffer extends DecoderBufferRead {

    public long timeUs;

    public SampleBuffer(int modes) {
        super(modes);
    }

}
