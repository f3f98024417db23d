/*
 * Runnable that CallRoomListener queues when a track is added to a room. It attaches a
 * CallTrackListener and subscribes with audio on, video only for a video call, and screen off, the
 * same options used for tracks found on connect.
 */
package com.milatro.video;

import unnamed.SubscribeCallback;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

public final class SubscribeVideoTrackTask implements Runnable {

    public final CallRoomListener callRoomListener;
    public final MilatroVideoTrack track;
    public final MilatroRoom room;

    public SubscribeVideoTrackTask(MilatroRoom room, CallRoomListener callRoomListener,
                                   MilatroVideoTrack track) {
        this.callRoomListener = callRoomListener;
        this.track = track;
        this.room = room;
    }

    @Override
    public final void run() {
        final MilatroClient client = callRoomListener.client;
        final MilatroCall2 call = callRoomListener.call;
        // The call listener is read from the call when the task runs, not when the task was
        // queued.
        final MilatroCall2.MilatroCallListener callListener = call.callListener;
        track.setListener(new CallTrackListener(client, track, call, callListener));

        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(callRoomListener.call.isVideoCall());
        options.screen(false);
        room.subscribe(track, options, new SubscribeCallback());
    }

}
