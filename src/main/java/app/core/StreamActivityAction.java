/*
 * Function0 that runs one WindowsStreamActivity callback picked by action and always returns Unit.
 * Action 0 and any value other than 1 or 2 release the activity's decoder and clear decoderState.
 * Action 1 returns to MainActivity and ends the stream session. Action 2 clears exitDialog.
 */
package app.core;

import android.content.Intent;

import com.ralsatro.receiver.MainActivity;
import com.ralsatro.receiver.ui.WindowsStreamActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StreamActivityAction implements Function0 {
    public final int action;
    public final WindowsStreamActivity activity;

    public StreamActivityAction(WindowsStreamActivity windowsStreamActivity, int action) {
        this.action = action;
        this.activity = windowsStreamActivity;
    }

    @Override // app.core.Function0
    public final Object invoke() {
        switch (this.action) {
            case 0:
                VideoDecoder videoDecoder = this.activity.decoderState;
                if (videoDecoder != null) {
                    // Release runs only when a decoder exists, and the field is cleared even when
                    // it was already null.
                    videoDecoder.release();
                }
                this.activity.decoderState = null;
                return Unit.INSTANCE;
            case 1:
                WindowsStreamActivity windowsStreamActivity = this.activity;
                // The session id is read before MainActivity starts; CLEAR_TOP with SINGLE_TOP
                // brings an existing MainActivity forward instead of stacking a new one.
                String sessionId = windowsStreamActivity.sessionId;
                windowsStreamActivity.startActivity(new Intent(this.activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                // Without a session the activity finishes itself; with one it is not finished
                // here, and the session's approval entry and registry slot are released.
                if (sessionId == null) {
                    this.activity.finish();
                } else {
                    ActivityHolder activityHolder = ActivityHolder.INSTANCE;
                    ApprovalStore.INSTANCE.remove(sessionId);
                    SessionRegistry.INSTANCE.release(sessionId);
                }
                return Unit.INSTANCE;
            case 2:
                this.activity.exitDialog = null;
                return Unit.INSTANCE;
            default:
                VideoDecoder videoDecoder2 = this.activity.decoderState;
                if (videoDecoder2 != null) {
                    videoDecoder2.release();
                }
                this.activity.decoderState = null;
                return Unit.INSTANCE;
        }
    }
}
