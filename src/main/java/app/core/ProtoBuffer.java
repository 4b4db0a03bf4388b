/*
 * Keeps one byte array and one cursor for two jobs: appending big-endian integers and raw bytes,
 * and parsing bit fields, exponential-Golomb codes and protobuf varints or length-delimited
 * fields. Every write grows the array through ensureCapacity first. The readers advance the shared
 * position. readBits and the exp-Golomb readers treat position as a bit index, while readVarint
 * and readBytesField treat it as a byte index. A caller should therefore use only one reading
 * style on a buffer.
 */
package app.core;

import java.util.Arrays;

/**
 * A growable byte buffer that writes big-endian integers and reads bit fields,
 * exponential-Golomb codes and protobuf fields.
 */
public final class ProtoBuffer {
    /**
     * Growth starts from at least this size, so a zero-length array can still double; 0 * 2 would
     * never grow.
     */
    private static final int MIN_CAPACITY = 16;

    public byte[] buffer;
    /**
     * Starts at 0. It is a byte index for writes, varints and byte fields, but a bit index for
     * readBits.
     */
    public int position;

    public ProtoBuffer() {
        this.buffer = new byte[4096];
    }

    public ProtoBuffer(byte[] buffer) {
        // Wraps the given array as is, so reads see the caller's bytes.
        this.buffer = buffer;
    }

    /**
     * Doubles until the bytes fit and copies only the first position bytes. For example, length
     * 4096, position 4090 and 10 more bytes need 4100, giving 8192.
     */
    public void ensureCapacity(int bytesToAdd) {
        final int requiredCapacity = this.position + bytesToAdd;
        if (requiredCapacity <= this.buffer.length) return;

        int newCapacity = this.buffer.length;
        if (newCapacity < MIN_CAPACITY) {
            newCapacity = MIN_CAPACITY;
        }

        while (newCapacity < requiredCapacity) {
            newCapacity *= 2;
        }

        byte[] newBuffer = new byte[newCapacity];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.position);
        this.buffer = newBuffer;
    }

    public void writeByte(int value) {
        ensureCapacity(1);
        buffer[position++] = (byte) value;
    }

    public void writeBytes(byte[] bytes) {
        MediaUtil.checkParameterNotNull(bytes, "arr");
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, this.buffer, this.position, bytes.length);
        this.position += bytes.length;
    }

    public void writeLongBigEndian(long value) {
        ensureCapacity(Long.BYTES);
        for (int i = 0; i < Long.BYTES; i++) {
            // Takes the current top byte, then shifts the next byte up, so the most significant
            // byte is written first.
            buffer[position++] = (byte) ((value >>> 56) & 0xFF);
            value <<= Byte.SIZE;
        }
    }

    /**
     * Writes the low width bytes of value most significant first and drops higher bits. For
     * example, width 2 with 0x12345 writes 0x23 then 0x45.
     */
    public void writeUnsigned(int width, long value) {
        final Integer[] supportedWidths = new Integer[]{1, 2, 4, 8};
        if (!ArrayUtils.asList(supportedWidths).contains(Integer.valueOf(width))) {
            throw new IllegalArgumentException("Unsupported unsigned integer width: " + width);
        }
        ensureCapacity(width);
        for (int i = width - 1; i > -1; --i) {
            buffer[position++] = (byte) (0xff & (value >>> (i * Byte.SIZE)));
        }
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(this.buffer, this.position);
    }

    /**
     * Returns a value read from the bitstream
     *
     * without respecting byte-boundaries.
     *
     */
    public int readBits(int length) {
        // Reads bits most significant first within each byte. At position 3 on 0xB4 (10110100),
        // length 4 reads 1,0,1,0 and returns 10.
        int result = 0;
        for (int i = 0; i < length; i++) {
            final int byteIndex = position / 8;
            if (byteIndex >= buffer.length) {
                throw new IllegalStateException("SPS bitstream ended");
            }
            final int bitOffset = 7 - position % 8;
            final int byteValue = buffer[byteIndex];
            final int unsignedByte = (byteValue & 0xFF);
            final int bit = (unsignedByte >> bitOffset) & 1;
            result = (result << 1) | bit;
            position++;
        }
        return result;
    }

    public byte[] readBytesField(int wireType) {
        if (wireType != 2) {
            throw new IllegalArgumentException("Expected length-delimited protobuf field");
        }
        // The varint is cast to int, so huge lengths can turn negative and are rejected below with
        // the truncation error.
        final int size = (int) readVarint();
        if (
                size < 0 ||
                        position + size > buffer.length
        ) {
            throw new IllegalArgumentException("Truncated protobuf bytes");
        }
        final byte[] result = ArrayUtil.copyOfRange(this.buffer, position, position + size);
        position += size;
        return result;
    }

    public int readSignedExpGolomb() {
        final int codeNum = readUnsignedExpGolomb();
        final int magnitude = (codeNum + 1) / 2;
        // Maps codes 0,1,2,3,4 to 0,1,-1,2,-2: even codes are negative, and code 0 gives -0, which
        // is 0.
        return (codeNum % 2) == 0 ? -magnitude : magnitude;
    }

    /**
     * Reads an unsigned exponential-Golomb value from the bitstream.
     */
    public int readUnsignedExpGolomb() {
        int leadingZeroBits = 0;
        // Counts zero bits up to the first 1. A run of zeros to the end makes readBits throw.
        while (readBits(1) == 0) {
            leadingZeroBits++;
        }
        final int suffix = leadingZeroBits == 0 ? 0 : readBits(leadingZeroBits);
        // For bits 00101 there are 2 zeros and suffix 01, so the result is 3 + 1 = 4.
        return ((1 << leadingZeroBits) - 1) + suffix;
    }

    /**
     * Joins 7-bit groups low group first while bit 7 is set. For example, 0xAC 0x02 gives 44 + 2
     * << 7 = 300. A varint still continuing after ten bytes is rejected as too long.
     */
    public long readVarint() {
        long result = 0;
        for (int shift = 0; shift < Long.SIZE; shift += 7) {
            if (position >= buffer.length) {
                throw new IllegalArgumentException("Truncated protobuf varint");
            }
            int current = buffer[position++];
            result |= (long) (current & 0x7f) << shift;
            if ((current & 0x80) == 0) {
                return result;
            }
        }

        throw new IllegalStateException("Protobuf varint is too long");
    }
}
