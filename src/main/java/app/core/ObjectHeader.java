package app.core;

/** A plist object's element count (or byte length) and where its payload starts. */
public final class ObjectHeader {
    public final int length;
    public final int offset;

    public ObjectHeader(int length, int offset) {
        this.length = length;
        this.offset = offset;
    }
}
