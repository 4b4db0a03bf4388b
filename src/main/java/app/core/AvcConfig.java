/*
 * Parses an AVC decoder configuration record from a ParsableBuffer into an immutable AvcConfig. It
 * reads the NAL length size, then the SPS list, then the PPS list. Each parameter set is copied
 * with NalUnits.PREFIX in front into initializationData. Picture size, cropping, pixel aspect
 * ratio and the codecs string come from the first SPS only, via NalParser.
 */
package app.core;

import java.util.ArrayList;

public final class AvcConfig {
    public final int cropBottom;
    public final int cropLeft;
    public final int cropRight;
    public final int cropTop;
    public final int croppedHeight;
    public final int croppedWidth;
    public final int height;
    /**
     * SPS units first, then PPS units, each 4 bytes longer than in the record because of the
     * prefix.
     */
    public final ArrayList initializationData;
    /**
     * Always 1, 2 or 4, because a decoded value of 3 is rejected while parsing.
     */
    public final int nalUnitLengthFieldLength;
    public final float pixelAspectRatio;
    public final int width;
    public final String codecs;

    public AvcConfig(ArrayList initializationData, int nalUnitLengthFieldLength, int width, int height, int croppedWidth, int croppedHeight, int cropLeft, int cropRight, int cropTop, int cropBottom, float pixelAspectRatio, String codecs) {
        this.initializationData = initializationData;
        this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
        this.width = width;
        this.height = height;
        this.croppedWidth = croppedWidth;
        this.croppedHeight = croppedHeight;
        this.cropLeft = cropLeft;
        this.cropRight = cropRight;
        this.cropTop = cropTop;
        this.cropBottom = cropBottom;
        this.pixelAspectRatio = pixelAspectRatio;
        this.codecs = codecs;
    }

    /**
     * Reading past the end of the buffer surfaces as ParserException through the catch below.
     */
    public static AvcConfig parse(ParsableBuffer parsableBuffer) throws ParserException {
        String codecs;
        int cropLeft;
        int cropRight;
        int cropBottom;
        int cropTop;
        int croppedWidth;
        int croppedHeight;
        float pixelAspectRatio;
        int width;
        int height;
        try {
            // Skips the four bytes that precede the length-size byte.
            parsableBuffer.skipBytes(4);
            // Only the low two bits count, plus one. For example, 0xFF gives 3 + 1 = 4 and 0xFC
            // gives 0 + 1 = 1.
            int nalUnitLengthFieldLength = (parsableBuffer.readUnsignedByte() & 3) + 1;
            // This IllegalStateException is not caught below, so it leaves the method as is rather
            // than as a ParserException.
            if (nalUnitLengthFieldLength == 3) {
                throw new IllegalStateException();
            }
            ArrayList arrayList = new ArrayList();
            // The SPS count is the low five bits only; 0xE1, for example, gives 1.
            int spsCount = parsableBuffer.readUnsignedByte() & 31;
            for (int index = 0; index < spsCount; index++) {
                // Each unit is a 16-bit length followed by its bytes. The offset is taken before
                // skipping so the copy reads the bytes just passed over.
                int length = parsableBuffer.readUnsignedShort();
                int offset = parsableBuffer.position;
                parsableBuffer.skipBytes(length);
                // Each NAL unit is stored with the 4-byte prefix in front
                byte[] nalUnit = new byte[length + 4];
                System.arraycopy(NalUnits.PREFIX, 0, nalUnit, 0, 4);
                System.arraycopy(parsableBuffer.data, offset, nalUnit, 4, length);
                arrayList.add(nalUnit);
            }
            // Unlike the SPS count, the PPS count uses the whole byte, so it can be 0 to 255.
            int ppsCount = parsableBuffer.readUnsignedByte();
            for (int index = 0; index < ppsCount; index++) {
                int length = parsableBuffer.readUnsignedShort();
                int offset = parsableBuffer.position;
                parsableBuffer.skipBytes(length);
                byte[] nalUnit = new byte[length + 4];
                System.arraycopy(NalUnits.PREFIX, 0, nalUnit, 0, 4);
                System.arraycopy(parsableBuffer.data, offset, nalUnit, 4, length);
                arrayList.add(nalUnit);
            }
            if (spsCount > 0) {
                byte[] firstSps = (byte[]) arrayList.get(0);
                int length = firstSps.length;
                // Parsing starts at offset 4, skipping the prefix, and ends at the array length.
                SpsInfo spsInfo = NalParser.parseSps((byte[]) arrayList.get(0), 4, length);
                width = spsInfo.width;
                height = spsInfo.height;
                croppedWidth = spsInfo.widthOffset + 8;
                croppedHeight = spsInfo.heightOffset + 8;
                cropLeft = spsInfo.cropLeft;
                cropRight = spsInfo.cropRight;
                cropTop = spsInfo.cropTop;
                cropBottom = spsInfo.cropBottom;
                pixelAspectRatio = spsInfo.pixelAspectRatio;
                int profileIdc = spsInfo.profileIdc;
                int constraintFlags = spsInfo.constraintFlags;
                int levelIdc = spsInfo.levelIdc;
                byte[] prefix = NalUnits.PREFIX;
                // Formats profile, constraint flags and level as two hex digits each. For example,
                // 100, 0 and 40 give "avc1.640028".
                codecs = String.format("avc1.%02X%02X%02X", Integer.valueOf(profileIdc), Integer.valueOf(constraintFlags), Integer.valueOf(levelIdc));
            } else {
                // With no SPS, every size and crop value is -1, the aspect ratio is 1.0 and codecs
                // is null, while the PPS units are still kept.
                codecs = null;
                cropLeft = -1;
                cropRight = -1;
                cropBottom = -1;
                cropTop = -1;
                croppedWidth = -1;
                croppedHeight = -1;
                pixelAspectRatio = 1.0f;
                width = -1;
                height = -1;
            }
            return new AvcConfig(arrayList, nalUnitLengthFieldLength, width, height, croppedWidth, croppedHeight, cropLeft, cropRight, cropTop, cropBottom, pixelAspectRatio, codecs);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw ParserException.fromRuntimeException(e, "Error parsing AVC config");
        }
    }
}
