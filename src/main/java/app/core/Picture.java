/*
 * Holds an embedded metadata picture: type, MIME type, description, dimensions, color depth and
 * count, and raw image bytes. read decodes these fields in a fixed order from a ParsableBuffer,
 * with each string and the image data preceded by an int length. writeTo passes only the type and
 * bytes to a TagWriter. equals and hashCode cover every field, comparing the bytes by content.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Picture implements MetadataEntry {
    public final int colorCount;
    public final int colorDepth;
    public final byte[] data;
    public final String description;
    public final int height;
    public final String mimeType;
    public final int pictureType;
    public final int width;

    public Picture(int pictureType, String mimeType, String description, int width, int height, int colorDepth, int colorCount, byte[] data) {
        this.pictureType = pictureType;
        this.mimeType = mimeType;
        this.description = description;
        this.width = width;
        this.height = height;
        this.colorDepth = colorDepth;
        this.colorCount = colorCount;
        this.data = data;
    }

    public static Picture read(ParsableBuffer parsableBuffer) {
        int pictureType = parsableBuffer.readInt();
        // The MIME type is decoded as US-ASCII and normalized, while the description is decoded as
        // UTF-8.
        String mimeType = FormatCompat.normalizeMimeType(parsableBuffer.readString(parsableBuffer.readInt(), StandardCharsets.US_ASCII));
        String description = parsableBuffer.readString(parsableBuffer.readInt(), StandardCharsets.UTF_8);
        int width = parsableBuffer.readInt();
        int height = parsableBuffer.readInt();
        int colorDepth = parsableBuffer.readInt();
        int colorCount = parsableBuffer.readInt();
        // Fields are consumed in sequence, so this order fixes the layout being read.
        int dataLength = parsableBuffer.readInt();
        byte[] data = readData(parsableBuffer, dataLength);
        return new Picture(pictureType, mimeType, description, width, height, colorDepth, colorCount, data);
    }

    /**
     * Copies in chunks of at most 8192 bytes, so the scratch array stays bounded whatever length
     * is declared. For example, length 20000 reads 8192, 8192, then 3616. A negative length throws
     * IllegalArgumentException, and zero skips the loop and yields an empty array.
     */
    private static byte[] readData(ParsableBuffer parsableBuffer, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid picture data length: " + length);
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            parsableBuffer.readBytes(chunk, 0, count);
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    @Override // app.core.MetadataEntry
    public final byte[] getBytes() {
        // This entry supplies neither raw bytes nor a format, so both getters return null.
        return null;
    }

    @Override // app.core.MetadataEntry
    public final Format2 getFormat() {
        return null;
    }

    @Override // app.core.MetadataEntry
    public final void writeTo(TagWriter tagWriter) {
        tagWriter.writeBinary(this.pictureType, this.data);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Picture.class != obj.getClass()) {
            return false;
        }
        Picture picture = (Picture) obj;
        return this.pictureType == picture.pictureType && this.mimeType.equals(picture.mimeType) && this.description.equals(picture.description) && this.width == picture.width && this.height == picture.height && this.colorDepth == picture.colorDepth && this.colorCount == picture.colorCount && Arrays.equals(this.data, picture.data);
    }

    public final int hashCode() {
        // Mixes fields with a multiplier of 31, seeded with pictureType + 527, feeds the strings
        // through HashMath.hashScaled, then adds the content hash of the bytes. Pictures that are
        // equal therefore hash alike.
        return Arrays.hashCode(this.data) + (((((HashMath.hashScaled(this.description, HashMath.hashScaled(this.mimeType, (this.pictureType + 527) * 31, 31), 31) + this.width) * 31 + this.height) * 31 + this.colorDepth) * 31 + this.colorCount) * 31);
    }

    public final String toString() {
        // Only the MIME type and description are shown, keeping image bytes out of the text.
        return "Picture: mimeType=" + this.mimeType + ", description=" + this.description;
    }
}
