/*
 * Steps through sampleTable one entry per advance call, reading a 32- or 64-bit offset each time.
 * It also tracks which run of chunkTable covers the current index. A chunkTable entry holds a
 * 1-based starting index, a size and a skipped 4-byte field, and each table's count sits at byte
 * 12. Call advance before reading any field, because sampleIndex starts at -1.
 */
package app.core;

public final class SampleChunkIterator {

    public int currentChunkSize;
    public final ParsableBuffer chunkTable;
    public int nextChunkStartSample;
    public int sampleIndex;
    public int remainingChunks;
    public final int sampleCount;
    public long currentSampleOffset;
    public final ParsableBuffer sampleTable;
    public final boolean is64Bit;

    public SampleChunkIterator(
            ParsableBuffer chunkTable, ParsableBuffer sampleTable, boolean is64Bit) throws ContainerParseException {
        this.chunkTable = chunkTable;
        this.sampleTable = sampleTable;
        this.is64Bit = is64Bit;

        sampleTable.setPosition(12);
        sampleCount = sampleTable.readUnsignedIntToInt();

        chunkTable.setPosition(12);
        remainingChunks = chunkTable.readUnsignedIntToInt();
        // Consumes the first entry's starting index, which must be 1, so that advance reads the
        // first entry's size at index 0.
        MediaUtil.checkRequirement("first_chunk must be 1", chunkTable.readInt() == 1);
        sampleIndex = -1;
    }


    /**
     * Moves to the next sample, returning {@code true} if there is a next sample.
     */
    public boolean advance() {
        if (++sampleIndex == sampleCount) {
            return false;
        }

        currentSampleOffset =
                is64Bit ? sampleTable.readLong() : sampleTable.readUnsignedInt();
        if (sampleIndex == nextChunkStartSample) {
            currentChunkSize = chunkTable.readUnsignedIntToInt();
            chunkTable.skipBytes(4);
            // With entries (1,5) and (3,2), index 0 reads size 5 and sets the next start to 3 - 1
            // = 2. Index 2 then reads size 2, and with no runs left the next start becomes -1.
            nextChunkStartSample = --remainingChunks > 0 ? chunkTable.readUnsignedIntToInt() - 1 : -1;
        }

        return true;
    }
}
