/*
 * Wraps platform AudioAttributes by passing them straight to AudioAttributesBase.
 */
package app.core;

import android.media.AudioAttributes;

public final class AudioAttributesWrapper extends AudioAttributesBase {
    public AudioAttributesWrapper(AudioAttributes audioAttributes) {
        super(audioAttributes);
    }
}
