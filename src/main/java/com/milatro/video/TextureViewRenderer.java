/*
 * Receives video frames as a VideoSink and keeps only the newest one in frame, while init supplies
 * the events that onFrame reports to. The first frame after construction or release, and any later
 * frame whose rotated size differs from the one before it, raise those events. Frames that arrive
 * before init are stored but reported to no one.
 */
package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that a video track renders into, for layouts where a SurfaceView does not fit.
 * It keeps the newest frame and reports the first one, and each change of size, to its events.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean hardwareScaler;
    private VideoFrame frame;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        events = rendererEvents;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        // A negative x scale flips the view about its vertical axis, so the picture shows as in a
        // mirror; 1 restores it.
        setScaleX(mirror ? -1f : 1f);
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // The previous frame decides which events fire: null means nothing has arrived since
        // construction or release, so this frame counts as the first.
        VideoFrame previous = frame;
        frame = videoFrame;
        if (events == null) {
            return;
        }
        if (previous == null) {
            events.onFirstFrameRendered();
        }
        // Sizes are compared after rotation, so a 640x480 frame whose rotation turns from 0 to 90
        // degrees reports 480x640 once.
        if (previous == null || previous.getRotatedWidth() != videoFrame.getRotatedWidth()
                || previous.getRotatedHeight() != videoFrame.getRotatedHeight()) {
            events.onFrameResolutionChanged(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight(), videoFrame.getRotation());
        }
    }

    public void release() {
        eglContext = null;
        frame = null;
    }
}
