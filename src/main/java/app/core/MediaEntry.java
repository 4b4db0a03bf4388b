/*
 * Immutable media entry built from a MediaEntryBuilder: URI, title, subtitle, width, height, MIME
 * type and token. The field-key constants are base-36 strings of 0 to 6, so they read "0" to "6".
 * Each key's digit differs from its declaration order; FIELD_TOKEN, for example, is "6" though
 * declared first. equals and hashCode cover every field in the same order. uri is dereferenced
 * directly, so it must be non-null for either method to work.
 */
package app.core;

import android.net.Uri;

import java.util.Objects;

public class MediaEntry {
    static {
    }

    /**
     * Integer.toString(n, 36) for n below 10 is simply the decimal digit, so these keys are "6",
     * "3", "4", "0", "1", "2" and "5".
     */
    public static final String FIELD_TOKEN = Integer.toString(6, 36);
    public static final String FIELD_WIDTH = Integer.toString(3, 36);
    public static final String FIELD_HEIGHT = Integer.toString(4, 36);
    public static final String FIELD_URI = Integer.toString(0, 36);
    public static final String FIELD_TITLE = Integer.toString(1, 36);
    public static final String FIELD_SUBTITLE = Integer.toString(2, 36);
    public static final String FIELD_MIME_TYPE = Integer.toString(5, 36);

    public  MediaEntry(MediaEntryBuilder mediaEntryBuilder) {
        this.uri = mediaEntryBuilder.uri;
        this.title = mediaEntryBuilder.title;
        this.subtitle = mediaEntryBuilder.subtitle;
        this.width = mediaEntryBuilder.width;
        this.height = mediaEntryBuilder.height;
        this.mimeType = mediaEntryBuilder.mimeType;
        this.token = mediaEntryBuilder.token;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MediaEntry)) {
            return false;
        }
        MediaEntry mediaEntry = (MediaEntry) object;
        // uri is compared with a plain equals call and must be non-null; every other string goes
        // through null-safe Objects.equals.
        return this.uri.equals(mediaEntry.uri) && Objects.equals(this.title, mediaEntry.title) && Objects.equals(this.subtitle, mediaEntry.subtitle) && this.width == mediaEntry.width && this.height == mediaEntry.height && Objects.equals(this.mimeType, mediaEntry.mimeType) && Objects.equals(this.token, mediaEntry.token);
    }

    /**
     * Same order as equals. Null strings add 0, and width and height are added as raw ints.
     */
    public final int hashCode() {
        int uriHash = this.uri.hashCode() * 31;
        String title = this.title;
        int titleHash = (uriHash + (title == null ? 0 : title.hashCode())) * 31;
        String subtitle = this.subtitle;
        int sizeHash = (((((titleHash + (subtitle == null ? 0 : subtitle.hashCode())) * 31) + this.width) * 31) + this.height) * 31;
        String mimeType = this.mimeType;
        int mimeTypeHash = (sizeHash + (mimeType == null ? 0 : mimeType.hashCode())) * 31;
        String token = this.token;
        return mimeTypeHash + (token != null ? token.hashCode() : 0);
    }

    public final Uri uri;
    public final String title;
    public final String subtitle;
    public final int width;
    public final int height;
    public final String mimeType;
    public final String token;
}
