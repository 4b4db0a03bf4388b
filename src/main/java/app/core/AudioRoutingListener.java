/*
 * Forwards audio routing changes to the owning playback's decoder so that it is told the newly
 * routed output device.
 */
package app.core;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

public final class AudioRoutingListener implements AudioRouting.OnRoutingChangedListener {
    public final AudioPlayback owner;

    public AudioRoutingListener(AudioPlayback owner) {
        this.owner = owner;
    }

    @Override
    public final void onRoutingChanged(AudioRouting audioRouting) {
        AudioPlayback audioPlayback = owner;
        // Changes are ignored while the owner has no status, and also when the routing reports no
        // device.
        if (audioPlayback.status != null) {
            AudioDeviceInfo device = audioRouting.getRoutedDevice();
            if (device != null) {
                ((VideoDecoder) audioPlayback.decoder).setAudioDevice(device);
            }
        }
    }
}
