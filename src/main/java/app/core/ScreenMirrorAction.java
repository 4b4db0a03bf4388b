/*
 * A single Function0 serves three ScreenMirrorActivity callbacks, chosen by the kind fixed at
 * construction; every kind other than 0 and 1 takes the dialog-clearing branch.
 */
package app.core;

import android.content.Context;

import com.ralsatro.receiver.ui.ScreenMirrorActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 gives the DisplayManager; kind 1 (exit confirmed) ends the mirror session and leaves;
 * kind 2 forgets the dismissed exit dialog.
 */
public final class ScreenMirrorAction implements Function0 {
    public final ScreenMirrorActivity activity;
    public final int kind;

    public ScreenMirrorAction(ScreenMirrorActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.activity.getSystemService(Context.DISPLAY_SERVICE);
            case 1: {
                String sessionId = this.activity.sessionId;
                // Removing through SessionRegistry runs the session's end callback and notifies
                // subscribers; with no id the screen still finishes.
                if (sessionId != null) {
                    SessionRegistry.INSTANCE.remove(sessionId);
                }
                this.activity.finish();
                return Unit.INSTANCE;
            }
            default:
                this.activity.exitDialog = null;
                return Unit.INSTANCE;
        }
    }
}
