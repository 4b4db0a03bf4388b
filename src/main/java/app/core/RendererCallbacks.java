/*
 * Forwards WebRTC renderer events to the session's native log at info level: once when the first
 * frame is drawn, and whenever the decoded picture's width, height or rotation changes.
 */
package app.core;

import org.webrtc.RendererCommon;

/** Logs the renderer's first frame and picture size changes. */
public final class RendererCallbacks implements RendererCommon.RendererEvents {
    public final ReceiverSession session;

    public RendererCallbacks(ReceiverSession session) {
        this.session = session;
    }

    @Override
    public final void onFirstFrameRendered() {
        this.session.logNative("info", "native first-frame=rendered");
    }

    @Override
    public final void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        this.session.logNative("info", "native frame=" + videoWidth + "x" + videoHeight + " rotation=" + rotation);
    }
}
