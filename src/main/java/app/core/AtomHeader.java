/*
 * Holds an atom header made of an integer type and a long size, and builds one from the first
 * eight bytes of an input.
 */
package app.core;

public final class AtomHeader {
    public final int type;
    public final long size;

    public AtomHeader(int type, long size) {
        Preconditions.checkArgument(size >= 0);
        this.type = type;
        this.size = size;
    }

    /**
     * Fills bytes 0 to 7 of the buffer through peekFully, then reads a 4-byte type and a 4-byte
     * unsigned size, so sizes up to 4294967295 stay non-negative in the long.
     */
    public static AtomHeader readHeader(InputReader inputReader, ParsableBuffer parsableBuffer) {
        inputReader.peekFully(parsableBuffer.data, 0, 8, false);
        parsableBuffer.setPosition(0);
        int type = parsableBuffer.readInt();
        return new AtomHeader(type, parsableBuffer.readUnsignedInt(), false);
    }

    public final boolean isSimpleType() {
        int value = this.type;
        return value == 0 || value == 1;
    }

    public AtomHeader(int type, long size, boolean unchecked) {
        this.type = type;
        this.size = size;
    }
}
