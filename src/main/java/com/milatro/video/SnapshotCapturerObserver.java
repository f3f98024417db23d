/*
 * Sits between a capturer and a video source, forwarding every capture event to the source
 * unchanged. While the manager holds a snapshot request, one captured frame is also turned into a
 * bitmap and handed to that request. The manager's pendingFrame marks a conversion in progress,
 * and clearing both fields afterwards means each request is answered once.
 */
package com.milatro.video;

import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

import unnamed.AppUtils;

public final class SnapshotCapturerObserver implements CapturerObserver {
    public final WebRtcManager manager;
    public final VideoSource source;

    public SnapshotCapturerObserver(WebRtcManager manager, VideoSource source) {
        this.manager = manager;
        this.source = source;
    }

    @Override
    public void onCapturerStarted(boolean b) {
        source.getCapturerObserver().onCapturerStarted(b);
    }

    @Override
    public void onCapturerStopped() {
        source.getCapturerObserver().onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // The frame is forwarded before any snapshot work, so video keeps flowing whether or not a
        // snapshot is requested.
        source.getCapturerObserver().onFrameCaptured(videoFrame);
        if (manager.snapshotCallback != null) {
            // A frame is already being converted for this request, so this one is only forwarded.
            if (manager.pendingFrame != null) {
                return;
            }
            manager.pendingFrame = videoFrame;
            Bitmap bitmap = AppUtils.videoFrameToBitmap(videoFrame);
            // A bitmap identical to a blank one of the same size counts as a failed snapshot
            if (!bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()))) {
                manager.snapshotCallback.onSuccess(bitmap);
            } else {
                manager.snapshotCallback.onError(new MilatroError(1, "Snapshot false"));
            }
            // The request is used up; another snapshot needs a new callback to be set.
            manager.snapshotCallback = null;
            manager.pendingFrame = null;
        }
    }
}
