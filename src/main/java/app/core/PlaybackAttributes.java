/*
 * Immutable audio playback attributes, readable from a Bundle and convertible to
 * android.media.AudioAttributes. fromBundle reads the keys "0" to "5" and falls back to the same
 * values DEFAULT uses. toAudioAttributes builds the platform object once, wrapped in a
 * MediaItemBuilder, and caches it. It adds the stream type only on SDK 29 and later, and the
 * spatial settings only on SDK 32 and later.
 */
package app.core;

import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;

public final class PlaybackAttributes {
    /**
     * contentType 0, flags 0, usage 1, streamType 1, spatialBehavior 0, allowedCapture false.
     */
    public static final PlaybackAttributes DEFAULT = new PlaybackAttributes(0, 0, 1, 1, 0, false);

    static {
    }

    public static final String FIELD_CONTENT_TYPE = Integer.toString(0, 36);
    public static final String FIELD_FLAGS = Integer.toString(1, 36);
    public static final String FIELD_USAGE = Integer.toString(2, 36);
    public static final String FIELD_STREAM_TYPE = Integer.toString(3, 36);
    public static final String FIELD_SPATIAL = Integer.toString(4, 36);
    public static final String FIELD_MUTED = Integer.toString(5, 36);
    public final int usage;
    public final int spatialBehavior;
    /**
     * Filled on the first toAudioAttributes call and reused afterwards. It is left out of equals
     * and hashCode.
     */
    public MediaItemBuilder cachedAudioAttributes;
    public final int contentType;
    public final int flags;
    public final int streamType;
    public final boolean allowedCapture;

    public PlaybackAttributes(int contentType, int flags, int usage, int streamType, int spatialBehavior, boolean allowedCapture) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
        this.streamType = streamType;
        this.spatialBehavior = spatialBehavior;
        this.allowedCapture = allowedCapture;
    }

    public static PlaybackAttributes fromBundle(Bundle bundle) {
        String contentTypeKey = PlaybackAttributes.FIELD_CONTENT_TYPE;
        // Each absent key falls back to the DEFAULT value, so an empty Bundle yields an object
        // equal to DEFAULT.
        int contentType = bundle.containsKey(contentTypeKey) ? bundle.getInt(contentTypeKey) : 0;
        String flagsKey = PlaybackAttributes.FIELD_FLAGS;
        int flags = bundle.containsKey(flagsKey) ? bundle.getInt(flagsKey) : 0;
        String usageKey = PlaybackAttributes.FIELD_USAGE;
        int usage = bundle.containsKey(usageKey) ? bundle.getInt(usageKey) : 1;
        String streamTypeKey = PlaybackAttributes.FIELD_STREAM_TYPE;
        int streamType = bundle.containsKey(streamTypeKey) ? bundle.getInt(streamTypeKey) : 1;
        String spatialKey = PlaybackAttributes.FIELD_SPATIAL;
        int spatialBehavior = bundle.containsKey(spatialKey) ? bundle.getInt(spatialKey) : 0;
        String mutedKey = PlaybackAttributes.FIELD_MUTED;
        // allowedCapture is read from FIELD_MUTED, key "5".
        return new PlaybackAttributes(contentType, flags, usage, streamType, spatialBehavior, bundle.containsKey(mutedKey) ? bundle.getBoolean(mutedKey) : false);
    }

    public final MediaItemBuilder toAudioAttributes() {
        // Builds only on first use, so later changes cannot affect the cached result because every
        // input field is final.
        if (this.cachedAudioAttributes == null) {
            MediaItemBuilder mediaItemBuilder = new MediaItemBuilder();
            AudioAttributes.Builder builder = new AudioAttributes.Builder().setContentType(this.contentType).setFlags(this.flags).setUsage(this.usage);
            int sdkInt = Build.VERSION.SDK_INT;
            // Below SDK 29 streamType is ignored, and below SDK 32 spatialBehavior and
            // allowedCapture are ignored, so on older devices they never reach the built
            // attributes.
            if (sdkInt >= 29) {
                AudioApi29.applyPolicy(builder, this.streamType);
            }
            if (sdkInt >= 32) {
                AudioApi32.setSpatialBehavior(builder, this.spatialBehavior);
                AudioApi32.setSpatialFlag(builder, this.allowedCapture);
            }
            mediaItemBuilder.audioAttributes = builder.build();
            this.cachedAudioAttributes = mediaItemBuilder;
        }
        return this.cachedAudioAttributes;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || PlaybackAttributes.class != object.getClass()) {
            return false;
        }
        PlaybackAttributes audioAttributes = (PlaybackAttributes) object;
        return this.contentType == audioAttributes.contentType && this.flags == audioAttributes.flags && this.usage == audioAttributes.usage && this.streamType == audioAttributes.streamType && this.spatialBehavior == audioAttributes.spatialBehavior && this.allowedCapture == audioAttributes.allowedCapture;
    }

    public final int hashCode() {
        // Starts from 527 (17 * 31) and folds in the six compared fields, each step times 31; the
        // cache is excluded.
        return ((((((((((this.contentType + 527) * 31) + this.flags) * 31) + this.usage) * 31) + this.streamType) * 31) + this.spatialBehavior) * 31) + (this.allowedCapture ? 1 : 0);
    }
}
