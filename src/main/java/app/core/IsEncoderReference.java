/*
 * Function1 singleton that takes a MediaCodecInfo and returns its isEncoder() result boxed as a
 * Boolean.
 */
package app.core;

import android.media.MediaCodecInfo;
import kotlin.jvm.functions.Function1;

public final class IsEncoderReference extends BaseTask implements Function1 {
    /**
     * The super call records arity 1, the owner class, the method name and its signature.
     */
    public static final IsEncoderReference INSTANCE = new IsEncoderReference(1, MediaCodecInfo.class, "isEncoder", "isEncoder()Z", 0);

    public IsEncoderReference(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj) {
        MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) obj;
        MediaUtil.checkParameterNotNull(mediaCodecInfo, "p0");
        return Boolean.valueOf(mediaCodecInfo.isEncoder());
    }
}
