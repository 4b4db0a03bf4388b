/*
 * Holds per-stream timing state for a reader: a PtsAdjuster, the first, last and pending times,
 * two flags and a ParsableBuffer. The three times start at Long.MIN_VALUE + 1, the same value
 * readTimestamp returns when it finds nothing. Both constructor branches and both reset branches
 * do the same work, so msg only records the index. readInt32 and readTimestamp are static helpers
 * that parse raw bytes.
 */
package app.core;

public final class TsReader {

    public TsReader(int index) {
        msg = index;

        if (msg != 0) {
            this.timestampAdjuster = new PtsAdjuster(0L);
            this.firstTimeUs = -9223372036854775807L;
            this.lastTimeUs = -9223372036854775807L;
            this.pendingTimeUs = -9223372036854775807L;
            this.buffer = new ParsableBuffer();
        }
        else {
            this.timestampAdjuster = new PtsAdjuster(0L);
            this.firstTimeUs = -9223372036854775807L;
            this.lastTimeUs = -9223372036854775807L;
            this.pendingTimeUs = -9223372036854775807L;
            this.buffer = new ParsableBuffer();
        }
    }


    public static int readInt32(int index, byte[] data) {

        // Reads big-endian, so data[index] is the most significant byte, and index + 3 must lie
        // inside the array. Example: the bytes 00 00 01 00 give 256.
        int num = (data[index] & 255) << 24;
        int num2 = (data[index + 1] & 255) << 16;
        int num3 = (data[index + 2] & 255) << 8;
        int num4 = data[index + 3] & 255;
        return num | num2 | num3 | num4;
    }


    public static long readTimestamp(ParsableBuffer parsableBuffer) {

        int position = parsableBuffer.position;

        long result = -9223372036854775807L;

        // With fewer than 9 readable bytes, the no-result value is returned and the buffer
        // position does not move.
        if (parsableBuffer.bytesLeft() < 9) {

        } else {

            byte[] array = new byte[9];

            parsableBuffer.readBytes(array, 0, 9);

            // Restoring the position means the 9 bytes are only peeked, not consumed.
            parsableBuffer.setPosition(position);

            // Marker bits must be set before the 33-bit timestamp is assembled.
            if ((array[0] & 196) == 68 && (array[2] & 4) == 4 && (array[4] & 4) == 4 && (array[5] & 1) == 1 && (array[8] & 3) == 3) {

                // Bits 5 to 3 of byte 0 become bits 32 to 30, and bits 1 to 0 become bits 29 to
                // 28. Byte 1 fills bits 27 to 20, and byte 2 supplies bits 19 to 15 and 14 to 13.
                // Byte 3 fills bits 12 to 5, and bits 7 to 3 of byte 4 fill bits 4 to 0.
                long data = array[0] & 255L;

                long num = (data & 56L) >> 3;

                long num2 = (data & 3L) << 28 | num << 30 | (array[1] & 255L) << 20;

                long data2 = array[2] & 255L;

                long num3 = num2 | ((data2 & 248L) >> 3 << 15) | (data2 & 3L) << 13 | (array[3] & 255L) << 5;

                long data3 = (long) array[4] & 255L;

                result = num3 | (data3 & 248L) >> 3;
            }
        }

        return result;
    }


    public final void reset(InputReader inputReader) {

        int msg = this.msg;

        switch (msg) {

            case 0:

                byte[] tsSyncBytes = Constants.EMPTY_BYTE_ARRAY;

                ParsableBuffer parsableBuffer = this.buffer;

                parsableBuffer.append(tsSyncBytes.length, tsSyncBytes);

                this.sawFirstSample = true;

                inputReader.position = 0;
                break;

            default:

                byte[] tsSyncBytes2 = Constants.EMPTY_BYTE_ARRAY;

                ParsableBuffer parsableBuffer2 = this.buffer;

                parsableBuffer2.append(tsSyncBytes2.length, tsSyncBytes2);

                this.sawFirstSample = true;

                inputReader.position = 0;
                break;
        }
    }

    public final int msg;

    public final PtsAdjuster timestampAdjuster;

    public boolean sawFirstSample;

    public long firstTimeUs;

    public long lastTimeUs;

    public boolean sawKeyframe;

    public long pendingTimeUs;

    public final ParsableBuffer buffer;

    public boolean loaded;
}
