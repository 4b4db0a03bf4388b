package app.core;

import java.nio.ByteBuffer;

/**
 * One field read by {@link MediaUtil#parseFields}: its number and its bytes.
 */
public final class TaggedField {
    public final int fieldNumber;
    public final ByteBuffer field;

    public TaggedField(int fieldNumber, ByteBuffer field) {
        this.fieldNumber = fieldNumber;
        this.field = field;
    }
}
