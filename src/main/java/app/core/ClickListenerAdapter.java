package app.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.ui.HelpActivity;

import core.SettingsCategory;
import kotlin.jvm.functions.Function0;

/**
 * Click listener chosen by kind: 0 opens the soft keyboard for an EditText (first) of an activity
 * (second), 2 opens a help section (second) of HelpActivity (first) with focus in its content, 5
 * does the same for a settings category, and 6 runs a Function0 (second).
 */
public final class ClickListenerAdapter implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final int kind;

    public ClickListenerAdapter(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // The keyboard never opens on focus in the D-pad forms, only on an explicit click.
                EditText field = (EditText) this.first;
                InputMethodManager inputMethodManager = (InputMethodManager) ((Context) this.second)
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                field.requestFocus();
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            }
            case 2:
                ((HelpActivity) this.first).showSection((HelpSection) this.second, true);
                return;
            case 5:
                ((SettingsActivity) this.first).showSection((SettingsCategory) this.second, true);
                return;
            default:
                ((Function0) this.second).invoke();
                return;
        }
    }
}
