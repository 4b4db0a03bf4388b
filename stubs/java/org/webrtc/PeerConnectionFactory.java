// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.AudioDeviceModule;

/** Makes peer connections; their callbacks run on one signaling thread per factory. */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;
        final Loggable injectableLogger;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Context applicationContext, Loggable injectableLogger, Logging.Severity loggableSeverity) {
            this.applicationContext = applicationContext;
            this.injectableLogger = injectableLogger;
            this.loggableSeverity = loggableSeverity;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private Loggable injectableLogger;
            private Logging.Severity loggableSeverity;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            /**
             * The flag is ignored in this stub, while the WebRTC library turns its internal tracer
             * on or off by it.
             */
            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity severity) {
                this.injectableLogger = injectableLogger;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, injectableLogger, loggableSeverity);
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        Builder() {
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        /**
         * The audio device module and codec factories set on this builder go unused in this stub,
         * while the library builds its factory from them.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private static volatile boolean initialized;
    private static volatile InitializationOptions options;

    /**
     * In this stub it only records the options, while the library also loads its native code at
     * this point.
     */
    public static void initialize(InitializationOptions initializationOptions) {
        options = initializationOptions;
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer, signalingThread);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
