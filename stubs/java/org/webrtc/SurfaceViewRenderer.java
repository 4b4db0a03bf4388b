// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A SurfaceView that takes frames; the stand-in reports the first frame and size changes. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.events = rendererEvents;
        this.firstFrameRendered = false;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void clearImage() {
        this.firstFrameRendered = false;
    }

    public void release() {
        this.events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents listener = this.events;
        if (listener == null) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            listener.onFirstFrameRendered();
        }
        if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
            listener.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
    }
}
