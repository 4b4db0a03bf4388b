/*
 * Detects and reads a raw AC-3 or E-AC-3 audio stream. sniff checks the start of the input without
 * consuming it, init connects the sample reader to a track output, and read passes each chunk to
 * that reader. The single inputBuffer is refilled on every read call, so the reader must take what
 * it needs from it within append. startedPacket makes the first read after construction or a seek
 * reset the reader's timestamp to zero, and seek clears that flag and resets the reader.
 */
package app.core;

import java.util.List;

public final class Ac3Extractor implements Extractor2 {
    public boolean startedPacket;
    public final Ac3SampleReader sampleReader = new Ac3SampleReader("audio/ac3");
    public final ParsableBuffer inputBuffer = new ParsableBuffer(2786);

    @Override
    public final Extractor2 getExtractor() {
        return this;
    }

    @Override
    public final int read(ExtractorInput input, PositionHolder seekPosition) {
        ParsableBuffer parsableBuffer = this.inputBuffer;
        // Takes up to one buffer's worth, 2786 bytes; -1 means end of input, and 0 tells the
        // caller to call read again.
        int bytesRead = ((InputReader) input).read(parsableBuffer.data, 0, 2786);
        if (bytesRead == -1) {
            return -1;
        }
        // Limits the buffer to the bytes just read, so leftover data from a longer earlier read is
        // not passed on.
        parsableBuffer.setPosition(0);
        parsableBuffer.setLimit(bytesRead);
        if (!this.startedPacket) {
            this.sampleReader.timeUs = 0L;
            this.startedPacket = true;
        }
        this.sampleReader.append(parsableBuffer);
        return 0;
    }

    @Override
    public final void seek(long position, long timeUs) {
        this.startedPacket = false;
        this.sampleReader.reset();
    }

    @Override
    public final boolean sniff(ExtractorInput input) {
        // Skips leading ID3 tags, then looks within 8192 bytes for four consecutive frames, each
        // found by jumping one frame size past the previous sync word.
        ParsableBuffer parsableBuffer = new ParsableBuffer(10);
        int startPosition = 0;
        while (true) {
            InputReader inputReader = (InputReader) input;
            inputReader.peekFully(parsableBuffer.data, 0, 10, false);
            parsableBuffer.setPosition(0);
            // 4801587 is the "ID3" tag marker; skip any leading ID3 tags.
            if (parsableBuffer.readUint24() == 4801587) {
                parsableBuffer.skipBytes(3);
                int tagLength = parsableBuffer.readSynchsafeInt();
                // Adds the tag body plus its 10-byte header, e.g. a tag length of 1000 moves the
                // start to 1010.
                startPosition += tagLength + 10;
                inputReader.advancePeekPosition(tagLength, false);
            } else {
                inputReader.peekBufferLength = 0;
                inputReader.advancePeekPosition(startPosition, false);
                int validFrames = 0;
                int position = startPosition;
                while (true) {
                    inputReader.peekFully(parsableBuffer.data, 0, 6, false);
                    parsableBuffer.setPosition(0);
                    // 2935 is the AC-3 sync word; on a miss, retry one byte further on.
                    if (parsableBuffer.readUint16() != 2935) {
                        inputReader.peekBufferLength = 0;
                        position++;
                        if (position - startPosition >= 8192) {
                            return false;
                        }
                        inputReader.advancePeekPosition(position, false);
                        // Resets the count so the four frames must follow one another without a
                        // gap.
                        validFrames = 0;
                        continue;
                    }
                    validFrames++;
                    if (validFrames >= 4) {
                        return true;
                    }
                    byte[] header = parsableBuffer.data;
                    int frameSize;
                    if (header.length < 6) {
                        frameSize = -1;
                    } else if ((header[5] & 0xF8) >> 3 > 10) {
                        // E-AC-3: the frame size is stored in the header in 16-bit words.
                        frameSize = ((((header[2] & 7) << 8) | (header[3] & 0xFF)) + 1) * 2;
                    } else {
                        byte sizeCode = header[4];
                        // Plain AC-3 looks the size up from the top two bits and low six bits of
                        // byte 4.
                        frameSize = Ac3Util.getFrameSize((sizeCode & 0xC0) >> 6, sizeCode & 0x3F);
                    }
                    if (frameSize == -1) {
                        return false;
                    }
                    // Six header bytes were already peeked, so only the rest of the frame is
                    // skipped.
                    inputReader.advancePeekPosition(frameSize - 6, false);
                }
            }
        }
    }

    @Override
    public final void init(TrackOutput2 output) {
        Bits bits = new Bits(0, 1);
        Ac3SampleReader ac3SampleReader = this.sampleReader;
        ac3SampleReader.init(output, bits);
        output.endTracks();
        // Ends track setup before giving the output a seek map built from a fixed constant.
        output.seekMap(new TimestampSeek(-9223372036854775807L));
    }

    @Override
    public final List getFormats() {
        return ImmutableArrayList.EMPTY;
    }

    @Override
    public final void release() {
    }
}
