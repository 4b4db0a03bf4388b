/*
 * Static helpers that read an IBinder from a Bundle under a string key, or store one there, by
 * calling the Bundle's own methods.
 */
package app.core;

import android.os.Bundle;
import android.os.IBinder;

public abstract class BundleBinders {
    public static IBinder getBinder(Bundle bundle, String str) {
        return bundle.getBinder(str);
    }

    public static void putBinder(Bundle bundle, String str, IBinder iBinder) {
        bundle.putBinder(str, iBinder);
    }
}
