package com.milatro.video;

import com.milatro.call.MilatroCall2;

/**
 * A track of a call's room went away: when it was the call's remote or screen track the call
 * forgets it, and the call listener hears that the media is disconnected.
 */
public final class VideoTrackRemovedTask implements Runnable {
    public final MilatroRoom room;
    public final CallRoomListener roomListener;
    public final MilatroVideoTrack track;

    public VideoTrackRemovedTask(MilatroRoom room, CallRoomListener roomListener, MilatroVideoTrack track) {
        this.room = room;
        this.roomListener = roomListener;
        this.track = track;
    }

    @Override
    public void run() {
        MilatroCall2 call = roomListener.call;
        // Tracks are compared by identity; a track that is both screen and remote track clears
        // both.
        if (call.screenTrack == track) {
            call.screenTrack = null;
        }
        // Only losing the remote track is reported; losing the screen track is silent.
        if (call.remoteTrack == track) {
            call.remoteTrack = null;
            if (roomListener.listener != null) {
                roomListener.listener.onMediaStateChange(call, MilatroCall2.MediaState.DISCONNECTED);
            }
        }
    }
}
