// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** The audio device module: playout of received audio; the stand-in keeps only its settings. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class Builder {
        private final Context context;
        private boolean stereoOutput;
        private AudioAttributes audioAttributes;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public Builder setUseStereoOutput(boolean use) {
            this.stereoOutput = use;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes attributes) {
            this.audioAttributes = attributes;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(context, stereoOutput, audioAttributes);
        }
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    private final Context context;
    private final boolean stereoOutput;
    private final AudioAttributes audioAttributes;
    private volatile boolean microphoneMute;

    private JavaAudioDeviceModule(Context context, boolean stereoOutput, AudioAttributes audioAttributes) {
        this.context = context;
        this.stereoOutput = stereoOutput;
        this.audioAttributes = audioAttributes;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        this.microphoneMute = mute;
    }

    @Override
    public void release() {
    }
}
