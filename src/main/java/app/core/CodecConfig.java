/*
 * Holds one video codec setup, either h264 or h265 depending on the codec's ordinal: the annexB
 * bytes, a list of NAL types, the sps, pps and vps sizes, a parameter-set list, and an optional
 * width and height. describe turns it into a one-line summary, using formatResolution for the
 * optional size part. equals, hashCode and toString each cover every field.
 */
package app.core;

import java.util.Arrays;
import java.util.List;

public final class CodecConfig {
    public final Codec codec;
    public final byte[] annexB;
    public final List nalTypes;
    public final int spsSize;
    public final int ppsSize;
    public final int vpsSize;
    public final List parameterSets;
    public final Integer width;
    public final Integer height;

    // set bits of "defaults" replace the matching arguments by their default values
    public CodecConfig(Codec codec, byte[] annexB, List nalTypes, int spsSize, int ppsSize, int vpsSize, List parameterSets, Integer width, Integer height, int defaults) {
        // Only bits 32, 128 and 256 are read, forcing vpsSize to 0, width to null and height to
        // null; for example defaults = 160 (32 + 128) zeroes vpsSize and drops width but keeps
        // height.
        vpsSize = (defaults & 32) != 0 ? 0 : vpsSize;
        width = (defaults & 128) != 0 ? null : width;
        height = (defaults & 256) != 0 ? null : height;
        this.codec = codec;
        this.annexB = annexB;
        this.nalTypes = nalTypes;
        this.spsSize = spsSize;
        this.ppsSize = ppsSize;
        this.vpsSize = vpsSize;
        this.parameterSets = parameterSets;
        this.width = width;
        this.height = height;
    }

    public final String formatResolution() {
        Integer num = this.width;
        if (num == null || this.height == null) {
            // If either width or height is unknown, the whole part is dropped, so describe never
            // prints half a resolution.
            return "";
        }
        // The trailing space lets describe append the next field directly, as in "1280x720 ".
        return num + "x" + this.height + " ";
    }

    public final String describe() {
        // Ordinal 0 builds the h264 summary without a vps field, ordinal 1 builds the h265 summary
        // with one, and any other ordinal throws UnhandledStateException.
        int ordinal = this.codec.ordinal();
        byte[] bytes = this.annexB;
        List list = this.nalTypes;
        int pps = this.ppsSize;
        int sps = this.spsSize;
        if (ordinal == 0) {
            String resValue = formatResolution();
            String typesValue = CollectionUtil.joinToString(list, ",", null, null, null, 62);
            int size = bytes.length;
            // For width 1280, height 720, sps 25, pps 4 and 900 annexB bytes, this yields
            // "codec=h264 1280x720 sps=25 pps=4 nalTypes=" followed by the joined types and "
            // bytes=900".
            StringBuilder sb = new StringBuilder("codec=h264 ");
            sb.append(resValue);
            sb.append("sps=");
            sb.append(sps);
            sb.append(" pps=");
            sb.append(pps);
            sb.append(" nalTypes=");
            sb.append(typesValue);
            sb.append(" bytes=");
            sb.append(size);
            return sb.toString();
        }
        if (ordinal != 1) {
            throw new UnhandledStateException();
        }
        String resValue2 = formatResolution();
        String typesValue2 = CollectionUtil.joinToString(list, ",", null, null, null, 62);
        int vps = this.vpsSize;
        int size2 = bytes.length;
        StringBuilder sb2 = new StringBuilder("codec=h265 ");
        sb2.append(resValue2);
        sb2.append("vps=");
        sb2.append(vps);
        sb2.append(" sps=");
        sb2.append(sps);
        sb2.append(" pps=");
        sb2.append(pps);
        sb2.append(" nalTypes=");
        sb2.append(typesValue2);
        sb2.append(" bytes=");
        sb2.append(size2);
        return sb2.toString();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CodecConfig)) {
            return false;
        }
        CodecConfig codecConfig = (CodecConfig) obj;
        // Every field takes part, including vpsSize and the nullable width and height.
        return this.codec == codecConfig.codec && MediaUtil.areEqual(this.annexB, codecConfig.annexB) && MediaUtil.areEqual(this.nalTypes, codecConfig.nalTypes) && this.spsSize == codecConfig.spsSize && this.ppsSize == codecConfig.ppsSize && this.vpsSize == codecConfig.vpsSize && MediaUtil.areEqual(this.parameterSets, codecConfig.parameterSets) && MediaUtil.areEqual(this.width, codecConfig.width) && MediaUtil.areEqual(this.height, codecConfig.height);
    }

    public final int hashCode() {
        int hash = (this.parameterSets.hashCode() + ((((((this.nalTypes.hashCode() + ((Arrays.hashCode(this.annexB) + (this.codec.hashCode() * 31)) * 31)) * 31) + this.spsSize) * 31) + this.ppsSize) * 31 + this.vpsSize) * 31) * 31;
        Integer num = this.width;
        // A null width or height contributes 0 to the hash.
        int hash2 = (hash + (num == null ? 0 : num.hashCode())) * 31;
        Integer num2 = this.height;
        return hash2 + (num2 != null ? num2.hashCode() : 0);
    }

    public final String toString() {
        Codec codec = this.codec;
        // Arrays.toString prints the byte contents rather than the array's identity.
        String annexBText = Arrays.toString(this.annexB);
        List list = this.nalTypes;
        int sps = this.spsSize;
        int pps = this.ppsSize;
        int vps = this.vpsSize;
        List list2 = this.parameterSets;
        Integer num = this.width;
        Integer num2 = this.height;
        StringBuilder sb = new StringBuilder("CodecConfig(codec=");
        sb.append(codec);
        sb.append(", annexB=");
        sb.append(annexBText);
        sb.append(", nalTypes=");
        sb.append(list);
        sb.append(", spsSize=");
        sb.append(sps);
        sb.append(", ppsSize=");
        sb.append(pps);
        sb.append(", vpsSize=");
        sb.append(vps);
        sb.append(", parameterSets=");
        sb.append(list2);
        sb.append(", width=");
        sb.append(num);
        sb.append(", height=");
        sb.append(num2);
        sb.append(")");
        return sb.toString();
    }
}
