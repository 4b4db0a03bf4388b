package app.core;

import org.webrtc.EglBase;
import org.webrtc.VideoDecoderFactory;

/** The video decoder factory of the receiver's peer connections, on the shared GL context. */
public final class DecoderFactory implements VideoDecoderFactory {
    public final EglBase.Context eglContext;

    public DecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
