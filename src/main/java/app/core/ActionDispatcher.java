package app.core;

import android.content.Intent;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Small one-argument lambdas by kind: 9 and 10 are the extras of PLAY/PAUSE and STOP intents
 * for the playback screen, which carry none beyond the session and revision; 12 formats one
 * byte as two lower-case hex digits.
 */
public final class ActionDispatcher implements Function1 {
    public final int kind;

    public ActionDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 9:
            case 10:
                MediaUtil.checkParameterNotNull((Intent) obj, "$this$sendCommand");
                return Unit.INSTANCE;
            default:
                return String.format(Locale.ROOT, "%02x", ((Byte) obj).byteValue());
        }
    }
}
