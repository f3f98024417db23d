// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final boolean screencast;
    private final java.util.List<VideoTrack> tracks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private boolean capturing;

    public VideoSource(boolean screencast) {
        this.screencast = screencast;
    }

    public boolean isScreencast() {
        return screencast;
    }

    void attach(VideoTrack track) {
        tracks.add(track);
    }

    /** The observer that a capturer feeds; while it captures, frames reach every track made from this source. */
    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                capturing = success;
            }

            @Override
            public void onCapturerStopped() {
                capturing = false;
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
                if (!capturing) {
                    return;
                }
                for (VideoTrack track : tracks) {
                    track.deliver(frame);
                }
            }
        };
    }
}
