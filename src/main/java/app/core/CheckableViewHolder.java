/*
 * Wraps a checkable list row: after the base holder is built, it looks up the row's text view and
 * check indicator by resource id. On API levels below 26 it also makes the whole row view
 * focusable.
 */
package app.core;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.ralsatro.receiver.R;

/** List item that can be checked. */
public final class CheckableViewHolder extends BaseViewHolder {

    public final TextView text;

    public final View checkView;

    public CheckableViewHolder(View view) {

        super(view);

        int i = Build.VERSION.SDK_INT;

        if (i < 26) {

            view.setFocusable(true);
        }

        this.text = (TextView) view.findViewById(R.id.exo_text);

        this.checkView = view.findViewById(R.id.exo_check);
    }

}
