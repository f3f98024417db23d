/*
 * Listens on each remote track that an answered outgoing MilatroCall2 subscribes to. The first
 * track to get media that is not a screen capture becomes the call's remoteTrack and is reported
 * through onRemoteStream. Screen captures, and any track whose media arrives after remoteTrack is
 * set, are reported through onVideoTrackAdded instead. Media state changes are forwarded with the
 * same call.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public final class SubscribedTrackListener implements MilatroVideoTrack.Listener {
    public final MilatroCall2 call;
    public final MilatroVideoTrack track;
    public final MilatroCall2.MilatroCallListener listener;

    public SubscribedTrackListener(MilatroCall2 call, MilatroVideoTrack track, MilatroCall2.MilatroCallListener callListener) {
        this.call = call;
        this.track = track;
        this.listener = callListener;
    }

    @Override
    public final void onMediaAvailable() {
        if (call.remoteTrack == null) {
            if (track.isScreenCapture()) {
                if (listener != null) {
                    listener.onVideoTrackAdded(track);
                }
            } else {
                call.remoteTrack = track;
                if (listener != null) {
                    listener.onRemoteStream(call);
                }
            }
        } else {
            if (listener != null) {
                listener.onVideoTrackAdded(track);
            }
        }
    }

    @Override
    public final void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
        if (listener != null) {
            // Only CONNECTED maps to CONNECTED; every other track state is reported as
            // DISCONNECTED.
            MilatroCall2.MediaState state = mediaState == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED;
            listener.onMediaStateChange(call, state);
        }
    }
}
