/*
 * Predicate over MediaCodecInfo, used to filter codec lists by MIME type.
 */
package app.core;

import android.media.MediaCodecInfo;
import kotlin.jvm.functions.Function1;

/** True for a codec that supports the MIME type (case ignored). */
public final class CodecTypeFilter implements Function1 {
    public final String mimeType;
    public final int kind;

    public CodecTypeFilter(String mimeType, int kind) {
        this.mimeType = mimeType;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        // Stops at the first match; for example mimeType "video/avc" matches a listed "VIDEO/AVC".
        for (String type : ((MediaCodecInfo) value).getSupportedTypes()) {
            if (type.equalsIgnoreCase(this.mimeType)) {
                return true;
            }
        }
        return false;
    }
}
