/*
 * Turns one video track's events into call-level callbacks, handing each on to the client's
 * executor before touching the call or the listener. When media becomes available, the track's
 * type decides whether it is stored as the call's remote stream in call.remoteTrack, which other
 * tracks of the same call also write, or is only reported as an added track. Media state changes
 * are reduced to connected or disconnected for the call. A null listener drops every callback, but
 * the remote track is still updated.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

public final class CallTrackListener implements MilatroVideoTrack.Listener {
    public final MilatroClient client;
    public final MilatroVideoTrack track;
    public final MilatroCall2 call;
    public final MilatroCall2.MilatroCallListener listener;

    public CallTrackListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call, MilatroCall2.MilatroCallListener listener) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onMediaAvailable() {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                switch (track.getTrackType()) {
                    case PLAYER:
                        // A player track replaces whatever remote track the call already holds.
                        call.remoteTrack = track;
                        if (listener != null) {
                            listener.onRemoteStream(call);
                        }
                        break;
                    case CAMERA:
                        // The first camera track to arrive becomes the remote stream.
                        if (call.remoteTrack == null) {
                            call.remoteTrack = track;
                            if (listener != null) {
                                listener.onRemoteStream(call);
                            }
                        } else if (call.remoteTrack.getTrackType() == MilatroVideoTrack.TrackType.CAMERA && !call.remoteTrack.getId().equals(track.getId())) {
                            // A different camera track is already the remote stream, so report this one as an extra track
                            if (listener != null) {
                                listener.onVideoTrackAdded(track);
                            }
                        } else {
                            // Reached when the current remote track is this same camera track by
                            // id, or is not a camera track (for example a player track), so the
                            // camera track takes over the remote stream.
                            call.remoteTrack = track;
                            if (listener != null) {
                                listener.onRemoteStream(call);
                            }
                        }
                        break;
                    case SCREEN:
                        // Screen tracks never become the call's remote stream.
                        if (listener != null) {
                            listener.onVideoTrackAdded(track);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    MilatroCall2.MediaState callMediaState;
                    // Every state other than CONNECTED is reported to the call as DISCONNECTED.
                    if (mediaState == MilatroVideoTrack.MediaState.CONNECTED) {
                        callMediaState = MilatroCall2.MediaState.CONNECTED;
                    } else {
                        callMediaState = MilatroCall2.MediaState.DISCONNECTED;
                    }
                    listener.onMediaStateChange(call, callMediaState);
                }
            }
        });
    }
}
