/*
 * Handles key presses on an edit field by moving focus to the view whose id is set for D-pad down,
 * left or right, looked up from the field's root view. A key with a target is consumed on both
 * press and release, but focus moves only on press.
 */
package app.core;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ralsatro.receiver.settings.AdvancedSettingsActivity;

/** Moves focus to the view configured for D-pad down, left or right; other keys are not consumed. */
public final class DpadFocusListener implements View.OnKeyListener {
    public final Integer leftId;
    public final Integer rightId;
    public final int downId;
    public final EditText editText;

    public DpadFocusListener(Integer leftId, Integer rightId, int downId, EditText editText) {
        this.leftId = leftId;
        this.rightId = rightId;
        this.downId = downId;
        this.editText = editText;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        Integer targetId;
        boolean z = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                targetId = downId;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                targetId = leftId;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                targetId = rightId;
                break;
            default:
                targetId = null;
                break;
        }

        // A null left or right id leaves that key unconsumed, so normal handling runs; down always
        // has a target because downId is a primitive.
        if (targetId != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                editText.getRootView().findViewById(targetId).requestFocus();
            }
        } else {
            z = false;
        }

        return z;
    }
}
