package app.core;

/**
 * The binary plist trailer as read: object count, top object (by index when indexed, else by byte
 * offset), offset and ref widths, and where the offset table starts.
 */
public final class Trailer {
    public final int numObjects;
    public final int topIndex;
    public final int topOffset;
    public final int offsetIntSize;
    public final int objectRefSize;
    public final int offsetTableOffset;
    public final boolean indexed;

    public Trailer(int numObjects, int topIndex, int topOffset, int offsetIntSize, int objectRefSize, int offsetTableOffset, boolean indexed) {
        this.numObjects = numObjects;
        this.topIndex = topIndex;
        this.topOffset = topOffset;
        this.offsetIntSize = offsetIntSize;
        this.objectRefSize = objectRefSize;
        this.offsetTableOffset = offsetTableOffset;
        this.indexed = indexed;
    }
}
