/*
 * Acts as an identity mapper and as a chunk consumer that hands each timestamped buffer to
 * Ranges.consume together with the owner's outputs.
 */
package app.core;

public final class MappingCallback implements Mapper, ChunkConsumer {
    public final MappingOwner owner;

    public MappingCallback(MappingOwner mappingOwner) {
        this.owner = mappingOwner;
    }

    // Passes the item through unchanged.
    @Override // app.core.Mapper
    public Object apply(Object item) {
        return item;
    }

    @Override // app.core.ChunkConsumer
    public void accept(long timeUs, ParsableBuffer parsableBuffer) {
        Ranges.consume(timeUs, parsableBuffer, this.owner.outputs);
    }
}
