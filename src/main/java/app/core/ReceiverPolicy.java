package app.core;

import java.util.List;

/**
 * Receiver-wide choices made from the settings and the device.
 */
public final class ReceiverPolicy {
    private ReceiverPolicy() {
    }

    /**
     * The mirrored screen is advertised at no more than 30 frames a second when the settings ask
     * for it, or when the device decodes the type only in software (or not at all).
     */
    public static boolean shouldCapFrameRate(int sdkInt, String mimeType, boolean limitFrameRate, List<String> decoders) {
        if (limitFrameRate) {
            return true;
        }
        for (String name : decoders) {
            if (!CodecPolicy.isSoftware(name)) {
                return false;
            }
        }
        return true;
    }
}
