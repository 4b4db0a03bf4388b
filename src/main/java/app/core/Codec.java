package app.core;

/** Video codec of a mirror stream; the ordinal picks video/avc (0) or video/hevc (1). */
public enum Codec {
    H264,
    H265
}
