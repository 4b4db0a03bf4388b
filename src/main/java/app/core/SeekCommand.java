package app.core;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Writes the seek target, in seconds, into a SEEK intent for the playback screen. */
public final class SeekCommand implements Function1 {
    public final long positionSeconds;

    public SeekCommand(long positionSeconds) {
        this.positionSeconds = positionSeconds;
    }

    @Override
    public final Object invoke(Object obj) {
        Intent intent = (Intent) obj;
        MediaUtil.checkParameterNotNull(intent, "$this$sendCommand");
        intent.putExtra("position_seconds", this.positionSeconds);
        return Unit.INSTANCE;
    }
}
