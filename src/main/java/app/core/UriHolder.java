/*
 * Wraps the Uri held in a KeyBytes value, and equality and hashing delegate to that Uri. KEY_URI
 * is a fixed bundle-style key built at class load.
 */
package app.core;

import android.net.Uri;

public final class UriHolder {

    public static final String KEY_URI;

    public final Uri uri;

    static {
        // Reading the field triggers Util's static initialization.
        String deviceInfo = Util.DEVICE_INFO;
        // Integer.toString(0, 36) gives "0".
        KEY_URI = Integer.toString(0, 36);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UriHolder)) {
            return false;
        }
        UriHolder uriHolder = (UriHolder) obj;
        return this.uri.equals(uriHolder.uri);
    }

    @Override
    public final int hashCode() {
        // Derived only from the uri, matching equals.
        return this.uri.hashCode() * 31;
    }

    public UriHolder(KeyBytes keyBytes) {
        Uri uri2;
        // The KeyBytes value must be a Uri; any other type fails this cast.
        uri2 = (Uri) keyBytes.value;
        Uri uri = uri2;
        this.uri = uri;
    }
}
