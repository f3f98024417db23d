package unnamed;

import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;
import com.milatro.video.WebRtcManager;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

/**
 * Passes every capturer event on to the video source, and on request grabs one frame as a
 * snapshot.
 */
public final class SnapshotCapturerObserver implements CapturerObserver {
    public final WebRtcManager snapshotHolder;
    public final VideoSource source;

    public SnapshotCapturerObserver(final WebRtcManager snapshotHolder, final VideoSource source) {
        this.snapshotHolder = snapshotHolder;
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
        // The frame is always forwarded first, so taking a snapshot never holds back the video
        // stream.
        this.source.getCapturerObserver().onFrameCaptured(videoFrame);
        WebRtcManager manager = this.snapshotHolder;
        if (manager.secondaryCallback != null) {
            // A frame already held means a snapshot is in progress, so later frames are skipped
            // until it is cleared.
            if (manager.lastFrame != null) {
                return;
            }

            manager.lastFrame = videoFrame;
            Bitmap bitmapScreenshot = AppUtils.videoFrameToBitmap(videoFrame);
            // A bitmap equal to a blank one of the same size and config is treated as a failed
            // snapshot.
            if (!bitmapScreenshot.sameAs(Bitmap.createBitmap(bitmapScreenshot.getWidth(), bitmapScreenshot.getHeight(), bitmapScreenshot.getConfig()))) {
                snapshotHolder.secondaryCallback.onSuccess(bitmapScreenshot);
            } else {
                snapshotHolder.secondaryCallback.onError(new MilatroError(1, "Snapshot false"));
            }

            // Both are cleared after reporting, so each request yields exactly one callback and
            // the next request starts fresh.
            snapshotHolder.secondaryCallback = null;
            snapshotHolder.lastFrame = null;
        }

    }
}
