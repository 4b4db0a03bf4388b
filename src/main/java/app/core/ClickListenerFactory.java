package app.core;

import android.view.View;
import kotlin.jvm.functions.Function0;

/**
 * A click listener that runs its action; kind is the caller's code and does not change what a
 * click does.
 */
public final class ClickListenerFactory implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ClickListenerFactory(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        this.action.invoke();
    }
}
