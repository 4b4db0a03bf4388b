/*
 * Lists the casting protocols the receiver recognises, and describe maps each one to a localized
 * display string from the app's resources.
 */
package app.core;

import android.content.Context;

import com.ralsatro.receiver.R;

public enum CastProtocol {
    AIRPLAY,
    RAOP,
    DLNA,
    CAST,
    MIRACAST,
    WINDOWS,
    BROWSER;

    CastProtocol() {
    }

    /** The protocol's display name, as diagnostics list it. */
    public String describe(Context context) {
        // BROWSER is not listed and falls into the default branch, which is the only way to reach
        // the browser label.
        switch (this) {
            case AIRPLAY:
                return context.getString(R.string.protocol_airplay);
            case RAOP:
                return context.getString(R.string.protocol_raop);
            case DLNA:
                return context.getString(R.string.protocol_dlna);
            case CAST:
                return context.getString(R.string.protocol_cast);
            case MIRACAST:
                return context.getString(R.string.protocol_miracast);
            case WINDOWS:
                return context.getString(R.string.protocol_windows);
            default:
                return context.getString(R.string.protocol_browser);
        }
    }

}
