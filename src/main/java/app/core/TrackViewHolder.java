/*
 * Caches a settings row's main text, sub text and icon views. Clicks on the row go to a
 * ViewClickListener of kind 4 built around this holder.
 */
package app.core;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatro.receiver.R;

public final class TrackViewHolder extends ItemHolder {
    public final SettingsAdapter adapter;
    public final TextView mainText;
    public final TextView subText;
    public final ImageView iconView;

    public TrackViewHolder(SettingsAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        // Below API 26 the row is made focusable explicitly.
        if (Build.VERSION.SDK_INT < 26) {
            view.setFocusable(true);
        }
        this.mainText = (TextView) view.findViewById(R.id.exo_main_text);
        this.subText = (TextView) view.findViewById(R.id.exo_sub_text);
        this.iconView = (ImageView) view.findViewById(R.id.exo_icon);
        view.setOnClickListener(new ViewClickListener(4, this));
    }
}
