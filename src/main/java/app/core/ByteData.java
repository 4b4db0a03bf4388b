/*
 * Wraps a byte array as a Value whose equality and hash follow the array's contents, and whose
 * text shows only its length, for example Data(16 bytes).
 */
package app.core;

import java.util.Arrays;

public final class ByteData extends Value {
    public final byte[] data;

    public ByteData(byte[] data) {
        this.data = data;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof ByteData) && Arrays.equals(((ByteData) obj).data, this.data);
    }

    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }

    public final String toString() {
        return Strings.concatSandwich(this.data.length, "Data(", " bytes)");
    }
}
