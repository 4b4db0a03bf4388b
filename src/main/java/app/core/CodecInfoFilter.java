package app.core;

import android.media.MediaCodecInfo;
import kotlin.jvm.functions.Function1;

/** Kind 0: true for an encoder (decoders are what the receiver lists). */
public final class CodecInfoFilter implements Function1 {
    public final int kind;

    public CodecInfoFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        return ((MediaCodecInfo) value).isEncoder();
    }
}
