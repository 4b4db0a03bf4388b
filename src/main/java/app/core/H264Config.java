package app.core;

import java.util.List;

/** An H.264 frame as Annex B, how it was framed, its NAL unit types and its SPS/PPS units. */
public final class H264Config {
    public final byte[] data;
    public final String format;
    public final List nalTypes;
    public final List parameterSets;

    public H264Config(byte[] data, String format, List nalTypes, List parameterSets) {
        this.data = data;
        this.format = format;
        this.nalTypes = nalTypes;
        this.parameterSets = parameterSets;
    }
}
