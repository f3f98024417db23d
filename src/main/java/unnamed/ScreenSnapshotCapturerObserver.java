/*
 * Sits between a screen capturer and a WebRTC video source, forwarding start, stop and frame
 * events unchanged. When the manager has a pending snapshot request, it fulfils that request from
 * the next captured frame. Each request is one-shot: after one frame the callback and the pending
 * frame are both cleared.
 */
package unnamed;

import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;
import com.milatro.video.WebRtcManager;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public final class ScreenSnapshotCapturerObserver implements CapturerObserver {
    public final WebRtcManager manager;
    public final VideoSource source;

    public ScreenSnapshotCapturerObserver(final WebRtcManager manager, final VideoSource source) {
        this.manager = manager;
        this.source = source;
    }

    @Override
    public final void onCapturerStarted(boolean success) {
        this.source.getCapturerObserver().onCapturerStarted(success);
    }

    @Override
    public final void onCapturerStopped() {
        this.source.getCapturerObserver().onCapturerStopped();
    }

    @Override
    public final void onFrameCaptured(VideoFrame videoFrame) {
        this.source.getCapturerObserver().onFrameCaptured(videoFrame);
        // Every frame reaches the source before any snapshot work. A frame that arrives while
        // another is still marked pending is not used for the snapshot.
        if (manager.screenSnapshotCallback != null) {
            if (manager.screenPendingFrame != null) {
                return;
            }

            manager.screenPendingFrame = videoFrame;
            Bitmap bitmapScreenshot = AppUtils.videoFrameToBitmap(videoFrame);
            // A bitmap equal to a fresh blank bitmap of the same size and config counts as a
            // failed snapshot and is reported as error code 1.
            if (!bitmapScreenshot.sameAs(Bitmap.createBitmap(bitmapScreenshot.getWidth(), bitmapScreenshot.getHeight(), bitmapScreenshot.getConfig()))) {
                manager.screenSnapshotCallback.onSuccess(bitmapScreenshot);
            } else {
                manager.screenSnapshotCallback.onError(new MilatroError(1, "Snapshot false"));
            }

            manager.screenSnapshotCallback = null;
            manager.screenPendingFrame = null;
        }

    }
}
