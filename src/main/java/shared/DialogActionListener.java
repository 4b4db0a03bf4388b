package shared;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/** The exit dialog's actions: kind 0 stops playback and leaves, kind 1 forgets the closed dialog. */
public final class DialogActionListener implements Function0 {
    public final MediaPlaybackActivity activity;
    public final int kind;

    public DialogActionListener(MediaPlaybackActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            activity.stopPlayback();
        } else {
            activity.exitDialog = null;
        }
        return Unit.INSTANCE;
    }
}
