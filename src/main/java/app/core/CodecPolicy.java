package app.core;

import java.util.List;

/** How the video decoders of a device are ordered. */
public final class CodecPolicy {
    private CodecPolicy() {
    }

    /** The platform's software decoders: Google's OMX ones and the Codec2 android ones. */
    public static boolean isSoftware(String name) {
        return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
    }

    /**
     * Hardware decoders lead; software ones lead only when the device lists no hardware decoder
     * for the type.
     */
    public static boolean shouldPreferSoftware(int sdkInt, String mimeType, boolean lowLatency, List<String> decoders) {
        for (String name : decoders) {
            if (!isSoftware(name)) {
                return false;
            }
        }
        return true;
    }
}
