package app.core;

import java.util.Arrays;
import java.util.List;

/** The receiver profiles the signalling server knows, and the decoder test they are chosen by. */
public final class CodecSupport {
    public static final List<String> ITEMS = Arrays.asList("legacy-android6", "android-modern-h264", "android-balanced-h264",
            "android-balanced-vp8", "android-compatibility");

    private CodecSupport() {
    }

    /** True when at least one decoder was found. */
    public static boolean hasAny(List<?> decoders) {
        return decoders != null && !decoders.isEmpty();
    }
}
