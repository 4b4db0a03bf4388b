/*
 * Converts packed integer PCM to float PCM. h accepts input encodings 21, 22, 1342177280 and
 * 1610612736 and maps each to encoding 4 with the same sample rate and channel count. It returns
 * NOT_SET for input already in encoding 4. g reads samples from the input's position to its limit,
 * using the width and byte order that b.encoding selects. Each sample goes through putScaledFloat
 * into the buffer obtained from l, the input is marked fully consumed, and the result is flipped
 * for reading.
 */
package app.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.core.c4;

/** Converts 3- and 4-byte integer PCM samples into 32-bit float samples. */
public final class PcmToFloatProcessor extends c4 {
    /**
     * The bit pattern that putScaledFloat compares each converted sample against.
     */
    public static final int NAN_BITS = Float.floatToIntBits(Float.NaN);

    /**
     * Integer.MAX_VALUE maps to 1.0, 0x40000000 to about 0.5, and Integer.MIN_VALUE to about -1.0;
     * putInt writes the float's bits in the buffer's byte order.
     */
    public static void putScaledFloat(int value, ByteBuffer output) {
        // scale by 1 / (2^31 - 1)
        int floatBits = Float.floatToIntBits((float) (value * 4.656612875245797e-10));
        // A result matching this NaN pattern is written as 0.0 so the output holds only that value
        // in its place.
        if (floatBits == NAN_BITS) {
            floatBits = Float.floatToIntBits(0.0f);
        }
        output.putInt(floatBits);
    }

    @Override
    public void g(ByteBuffer buf) {
        int position = buf.position();
        int limit = buf.limit();
        int size = limit - position;
        int encoding = this.b.encoding;
        ByteBuffer output;
        // The branch follows b.encoding; any value besides the four handled ones throws
        // IllegalStateException.
        if (encoding != 21) {
            if (encoding != 22) {
                if (encoding != 1342177280) {
                    if (encoding == 1610612736) {
                        // Four-byte samples become four-byte floats, so the output is the same
                        // size as the input.
                        output = l(size);
                        while (position < limit) {
                            // 4-byte big-endian sample
                            int value = ((buf.get(position + 3) & 0xff) | ((buf.get(position + 2) & 0xff) << 8) | ((buf.get(position + 1) & 0xff) << 16) | ((buf.get(position) & 0xff) << 24));
                            putScaledFloat(value, output);
                            position += 4;
                        }
                    } else {
                        throw new IllegalStateException();
                    }
                } else {
                    // Three-byte samples grow to four bytes, so 12 input bytes need 16 output
                    // bytes.
                    output = l((size / 3) * 4);
                    while (position < limit) {
                        // 3-byte big-endian sample
                        int value = ((buf.get(position + 2) & 0xff) << 8) | ((buf.get(position + 1) & 0xff) << 16) | ((buf.get(position) & 0xff) << 24);
                        putScaledFloat(value, output);
                        position += 3;
                    }
                }
            } else {
                output = l(size);
                while (position < limit) {
                    // 4-byte little-endian sample
                    int value = (buf.get(position) & 0xff) | ((buf.get(position + 1) & 0xff) << 8) | ((buf.get(position + 2) & 0xff) << 16) | ((buf.get(position + 3) & 0xff) << 24);
                    putScaledFloat(value, output);
                    position += 4;
                }
            }
        } else {
            // The little-endian 3-byte path uses the same sizing and shift-to-top layout as the
            // big-endian one.
            output = l((size / 3) * 4);
            while (position < limit) {
                // 3-byte little-endian sample
                int value = ((buf.get(position) & 0xff) << 8) | ((buf.get(position + 1) & 0xff) << 16) | ((buf.get(position + 2) & 0xff) << 24);
                putScaledFloat(value, output);
                position += 3;
            }
        }
        ((Buffer) buf).position(buf.limit());
        ((Buffer) output).flip();
    }

    @Override
    public AudioFormat2 h(AudioFormat2 inputAudioFormat) throws UnsupportedFormatException {
        // Input already in encoding 4 needs no conversion, which NOT_SET signals; any encoding
        // outside the five listed throws UnsupportedFormatException.
        int encoding = inputAudioFormat.encoding;
        if (encoding == 21 || encoding == 1342177280 || encoding == 22 || encoding == 1610612736 || encoding == 4) {
            return encoding != 4 ? new AudioFormat2(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, 4) : AudioFormat2.NOT_SET;
        }
        throw new UnsupportedFormatException(inputAudioFormat);
    }
}
