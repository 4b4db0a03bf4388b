/*
 * Adapts an Android AudioAttributes.Builder, held in the inherited field h, to MediaItemBuilder:
 * both usage setters call setUsage, and buildAttributes wraps the built AudioAttributes in an
 * AudioAttributesWrapper.
 */
package app.core;

import android.media.AudioAttributes;

public final class AudioAttributesBuilder extends MediaItemBuilder {
    @Override
    public final MediaItemBuilder setUsageChained(int n) {
        ((AudioAttributes.Builder) h).setUsage(n);
        return this;
    }

    @Override
    public final void setUsage2(int n) {
        ((AudioAttributes.Builder) h).setUsage(n);
    }

    @Override
    public final AudioAttributesBase buildAttributes() {
        return new AudioAttributesWrapper(((AudioAttributes.Builder) h).build());
    }

    public AudioAttributesBuilder(int i) {
        super(i);
    }
}
