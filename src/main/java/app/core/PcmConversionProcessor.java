/*
 * Converts incoming audio bytes into two-byte output samples. configure accepts eight encoding
 * values. For encoding 2 it returns AudioFormat2.UNCHANGED; for the others it reports encoding 2
 * with the same sample rate and channel count. queueInput reads the inherited inputFormat's
 * encoding and sizes a new output buffer from the remaining input. It then rewrites each input
 * frame into two bytes, marks the input consumed and flips the output for reading.
 */
package app.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class PcmConversionProcessor extends AudioProcessor {
    @Override
    public final void queueInput(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();
        int limit = byteBuffer.limit();
        // Count of unread input bytes, which the chain below scales to the output size; e.g. 12
        // bytes with encoding 21 give 12 / 3 * 2 = 8.
        int i = limit - position;
        int encoding = this.inputFormat.encoding;
        // Output is 16-bit PCM, so scale the input size per source encoding.
        if (encoding != 3) {
            if (encoding != 4) {
                if (encoding != 21) {
                    if (encoding != 22) {
                        // Encoding 268435456 leaves the size unchanged, since each two-byte frame
                        // stays two bytes.
                        if (encoding != 268435456) {
                            if (encoding != 1342177280) {
                                if (encoding != 1610612736) {
                                    // Any other encoding throws here, including 2, for which
                                    // configure returns UNCHANGED.
                                    throw new IllegalStateException();
                                }
                                i /= 2;
                            } else {
                                i = (i / 3) * 2;
                            }
                        }
                    } else {
                        i /= 2;
                    }
                } else {
                    i = (i / 3) * 2;
                }
            } else {
                i /= 2;
            }
        } else {
            i *= 2;
        }
        // The loops below read with absolute get calls, so the input's position does not move
        // until it is set to the limit at the end.
        ByteBuffer output = replaceOutputBuffer(i);
        switch (this.inputFormat.encoding) {
            case 3:
                while (position < limit) {
                    output.put((byte) 0);
                    // Each input byte becomes a zero low byte followed by the byte shifted from
                    // 0..255 into -128..127.
                    output.put((byte) ((byteBuffer.get(position) & 255) - 128));
                    position++;
                }
                break;
            case 4:
                while (position < limit) {
                    // The four-byte float is clamped to -1..1, scaled by 32767 and written low
                    // byte first; e.g. 0.5f gives 16383, written as 0xFF then 0x3F.
                    int sample = (int) (Constants.clamp(byteBuffer.getFloat(position), -1.0f, 1.0f) * 32767.0f);
                    output.put((byte) (sample & 255));
                    output.put((byte) ((sample >> 8) & 255));
                    position += 4;
                }
                break;
            case 21:
                while (position < limit) {
                    // Keeps the last two bytes of each three-byte frame and drops the first.
                    output.put(byteBuffer.get(position + 1));
                    output.put(byteBuffer.get(position + 2));
                    position += 3;
                }
                break;
            case 22:
                while (position < limit) {
                    // Keeps the last two bytes of each four-byte frame.
                    output.put(byteBuffer.get(position + 2));
                    output.put(byteBuffer.get(position + 3));
                    position += 4;
                }
                break;
            case 268435456:
                while (position < limit) {
                    // Swaps the two bytes of each frame.
                    output.put(byteBuffer.get(position + 1));
                    output.put(byteBuffer.get(position));
                    position += 2;
                }
                break;
            case 1342177280:
                while (position < limit) {
                    // Writes the first two bytes of each three-byte frame in swapped order and
                    // drops the third.
                    output.put(byteBuffer.get(position + 1));
                    output.put(byteBuffer.get(position));
                    position += 3;
                }
                break;
            case 1610612736:
                while (position < limit) {
                    // Writes the first two bytes of each four-byte frame in swapped order and
                    // drops the other two.
                    output.put(byteBuffer.get(position + 1));
                    output.put(byteBuffer.get(position));
                    position += 4;
                }
                break;
            default:
                throw new IllegalStateException();
        }
        ((Buffer) byteBuffer).position(byteBuffer.limit());
        ((Buffer) output).flip();
    }

    @Override
    public final AudioFormat2 configure(AudioFormat2 format) throws UnsupportedFormatException {
        int i = format.encoding;
        // Encoding 2 is accepted alongside the seven that queueInput converts; any other value
        // raises UnsupportedFormatException.
        if (i != 3 && i != 2 && i != 268435456 && i != 21 && i != 1342177280 && i != 22 && i != 1610612736 && i != 4) {
            throw new UnsupportedFormatException(format);
        }
        if (i != 2) {
            return new AudioFormat2(format.sampleRate, format.channelCount, 2);
        }
        return AudioFormat2.UNCHANGED;
    }
}
