/*
 * Tracks audio focus for a player and talks to the platform AudioManager on its behalf.
 * requestAudioFocus is the entry point: given the player's play state and play-when-ready flag it
 * either abandons focus, reports the current focus state, or builds a FocusRequest once, caches it
 * in pendingFocusRequest and asks the system for focus. Outcomes flow through setFocusState, which
 * keeps state and volumeMultiplier in step and notifies the PlaybackController's message handler
 * when the multiplier changes. abandonAudioFocus reuses the cached request, so it has an effect
 * only after a request was built. All platform calls go through the one AudioManager held lazily
 * in audioManager.
 */
package app.core;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class AudioFocusManager {
    /**
     * Read when a focus request is first built; it must be set before requestAudioFocus asks for
     * focus, since it is dereferenced there.
     */
    public PlaybackAttributes audioAttributes;

    /**
     * Supplies the AudioManager system service on demand; every platform call in this class goes
     * through it.
     */
    public final LazyValue audioManager;
    public PlaybackController callback;
    /**
     * Gain passed to the platform request; requestAudioFocus only asks for focus when this is 1.
     */
    public int focusGain;
    public final Handler handler;
    /**
     * Built on the first request attempt and reused by every later request and by
     * abandonAudioFocus; nothing in this class clears it.
     */
    public FocusRequest pendingFocusRequest;
    /**
     * Focus state code, 0 at construction; only setFocusState changes it afterwards.
     * requestAudioFocus stores 2 after a grant and 1 after a refusal, and setFocusState maps 4 to
     * a reduced volume.
     */
    public int state;
    /**
     * Derived from state: 0.2 while state is 4, 1.0 otherwise.
     */
    public float volumeMultiplier = 1.0f;

    /**
     * Starts in state 0 with no request built; the Handler on the given looper is handed to each
     * FocusRequest built later.
     */
    public AudioFocusManager(Context context, Looper looper, PlaybackController callback) {
        this.audioManager = MediaUtil.wrapForSerialization(new ServiceSupplier(0, context));
        this.callback = callback;
        this.handler = new Handler(looper);
        this.state = 0;
    }

    /**
     * Releases focus only when state is neither 0 nor 1 and a request has been built; from API
     * level 26 the cached platform request is abandoned, below that the listener registered with
     * the legacy call.
     */
    public final void abandonAudioFocus() {
        int currentState = this.state;
        if (currentState != 1 && currentState != 0) {
            FocusRequest request = this.pendingFocusRequest;
            if (request != null) {
                AudioManager audioManager = (AudioManager) this.audioManager.get();
                if (Build.VERSION.SDK_INT >= 26) {
                    AudioFocusRequest audioFocusRequest = (AudioFocusRequest) request.platformRequest;
                    // getClass() makes a missing platform request fail with NullPointerException
                    // here rather than inside AudioManager.
                    audioFocusRequest.getClass();
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    return;
                }
                AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = request.listener;
                audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            }
        }
    }

    /**
     * Posts a message with what 33 and the command as arg1 to the controller's handler; does
     * nothing when no controller is attached.
     */
    public final void sendPlayerCommand(int command) {
        PlaybackController controller = this.callback;
        if (controller != null) {
            HandlerWrapper handlerWrapper = controller.messageHandler;
            handlerWrapper.getClass();
            PendingMessage pending = HandlerWrapper.obtainPending();
            pending.message = handlerWrapper.handler.obtainMessage(33, command, 0);
            pending.send();
        }
    }

    /**
     * Repeated states are ignored; the controller is told (message 34) only when the multiplier
     * actually changes. Example: moving from 2 to 3 keeps 1.0 and sends nothing, while moving from
     * 2 to 4 sets 0.2 and sends one message.
     */
    public final void setFocusState(int newState) {
        float multiplier;
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        if (newState == 4) {
            multiplier = 0.2f;
        } else {
            multiplier = 1.0f;
        }
        if (this.volumeMultiplier == multiplier) {
            return;
        }
        this.volumeMultiplier = multiplier;
        PlaybackController controller = this.callback;
        if (controller != null) {
            controller.messageHandler.sendEmpty(34);
        }
    }

    /**
     * Returns 1, 0 or -1. When playbackState is 1 or focusGain is not 1, focus is abandoned, state
     * reset to 0 and 1 returned. With playWhenReady false it only reports: -1 for state 1, 0 for
     * state 3, 1 otherwise. With playWhenReady true and state 2 it returns 1 without calling the
     * platform; otherwise it requests focus and returns 1 on a grant or -1 on a refusal.
     */
    public final int requestAudioFocus(int playbackState, boolean playWhenReady) {
        int result = 1;
        int streamType = 0;
        if (playbackState != 1 && this.focusGain == 1) {
            if (playWhenReady) {
                if (this.state != 2) {
                    FocusRequest existing = this.pendingFocusRequest;
                    if (existing == null) {
                        FocusRequestBuilder builder;
                        if (existing == null) {
                            // The builder starts from the default attributes and this.focusGain;
                            // attributes and pause-on-duck are then overwritten from
                            // audioAttributes.
                            builder = new FocusRequestBuilder();
                            builder.attributes = PlaybackAttributes.DEFAULT;
                            builder.focusGain = this.focusGain;
                        } else {
                            builder = new FocusRequestBuilder();
                            builder.focusGain = existing.focusGain;
                            builder.attributes = existing.attributes;
                            builder.pauseOnDuck = existing.pauseOnDuck;
                        }
                        PlaybackAttributes playbackAttributes = this.audioAttributes;
                        // Pause on duck is requested only when the attributes' contentType is 1.
                        boolean pauseOnDuck = playbackAttributes != null && playbackAttributes.contentType == 1;
                        playbackAttributes.getClass();
                        builder.attributes = playbackAttributes;
                        builder.pauseOnDuck = pauseOnDuck;
                        FocusChangeListener listener = new FocusChangeListener(this);
                        Handler handler = this.handler;
                        handler.getClass();
                        PlaybackAttributes builtAttributes = (PlaybackAttributes) builder.attributes;
                        boolean builtPauseOnDuck = builder.pauseOnDuck;
                        int builtGain = builder.focusGain;
                        this.pendingFocusRequest = new FocusRequest(builtGain, listener, handler, builtAttributes, builtPauseOnDuck);
                    }
                    AudioManager audioManager = (AudioManager) this.audioManager.get();
                    FocusRequest request = this.pendingFocusRequest;
                    int focusResult;
                    // API level 26 and up use the prebuilt AudioFocusRequest; older releases use
                    // the listener-and-stream overload, which needs a stream type derived from the
                    // attributes.
                    if (Build.VERSION.SDK_INT >= 26) {
                        Object platformRequest = request.platformRequest;
                        platformRequest.getClass();
                        focusResult = audioManager.requestAudioFocus((AudioFocusRequest) platformRequest);
                    } else {
                        AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = request.listener;
                        PlaybackAttributes requestAttributes = request.attributes;
                        // Map the audio usage to the legacy stream type.
                        if ((requestAttributes.flags & 1) != 1) {
                            // Traced: usage 4 gives stream 4, usages 5 and 7 to 10 give 5, usage 2
                            // leaves the initial 0, and an unlisted usage such as 1 or 12 gives 3.
                            switch (requestAttributes.usage) {
                                case 2:
                                    break;
                                case 3:
                                    streamType = 8;
                                    break;
                                case 4:
                                    streamType = 4;
                                    break;
                                case 5:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                    streamType = 5;
                                    break;
                                case 6:
                                    streamType = 2;
                                    break;
                                case 11:
                                    streamType = 10;
                                    break;
                                case 13:
                                    streamType = 1;
                                    break;
                                default:
                                    streamType = 3;
                                    break;
                            }
                        } else {
                            // Flag bit 1 overrides the usage and selects stream 1.
                            streamType = 1;
                        }
                        focusResult = audioManager.requestAudioFocus(onAudioFocusChangeListener, streamType, request.focusGain);
                    }
                    // The platform returns 1 (AUDIOFOCUS_REQUEST_GRANTED) for a grant; any other
                    // result, including a delayed grant, is handled as a refusal here.
                    if (focusResult == 1) {
                        setFocusState(2);
                    } else {
                        setFocusState(1);
                        result = -1;
                    }
                }
                return result;
            }
            // Without playWhenReady nothing is requested; the existing state is translated into
            // the return value.
            int currentState = this.state;
            if (currentState == 1) {
                return -1;
            }
            if (currentState != 3) {
                return 1;
            }
            return 0;
        }
        // Reached for play state 1 or a focusGain other than 1.
        abandonAudioFocus();
        setFocusState(0);
        return 1;
    }
}
