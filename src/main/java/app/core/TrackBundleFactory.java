/*
 * Builds an immutable list with one TrackChunk for each track of a group; all chunks share one
 * ChunkContext created per call from the stored parameters and reader.
 */
package app.core;

public final class TrackBundleFactory implements TrackChunkCreator {
    public final SampleReader trackFactory;
    public final PlaybackParameters2 sampleReader;
    public final boolean isEncrypted;
    public final int[] sampleOffsets;

    public TrackBundleFactory(PlaybackParameters2 playbackParameters, SampleReader reader, boolean isEncrypted, int[] sampleOffsets) {
        this.sampleReader = playbackParameters;
        this.trackFactory = reader;
        this.isEncrypted = isEncrypted;
        this.sampleOffsets = sampleOffsets;
    }

    @Override // app.core.TrackChunkCreator
    public final EmptyLists createTrackChunks(int groupIndex, TrackGroupKey trackGroupKey, int[] trackTypes) {
        SampleReader reader = this.trackFactory;
        ChunkContext chunkContext = new ChunkContext(this.sampleReader, reader);
        boolean encrypted = this.isEncrypted;
        int[] offsets = this.sampleOffsets;
        int offset = offsets[groupIndex];
        ImmutableListBuilder builder = ImmutableList.builder();
        for (int track = 0; track < trackGroupKey.length; track++) {
            builder.add(new TrackChunk(groupIndex, trackGroupKey, track, reader, trackTypes[track], encrypted, chunkContext, offset));
        }
        return builder.build();
    }
}
