/*
 * Routes room events for a room joined on behalf of a MilatroCall2 into that call's state and its
 * listener. When the room connects, work runs on the client executor. The local track is
 * published: success starts a stats timer, and failure ends the call and drops it from the
 * client's call map. An active screen capture is republished into the room. Every non-local track
 * already in the room gets a CallTrackListener and a subscription, and tracks added later are
 * handled the same way by SubscribeVideoTrackTask. A room error ends the call with the
 * CALL_NOT_EXIST_IN_SERVER cause.
 */
package com.milatro.video;

import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONObject;
import org.webrtc.ScreenCapturerAndroid;

import unnamed.SubscribeCallback;
import unnamed.CallStatsTask;
import unnamed.RequestRegistry;

/**
 * Room listener that maps room events of a call-backed room onto the MilatroCall2 listener.
 */
public final class CallRoomListener implements MilatroRoomListener {

    /**
     * Shared with the tasks this listener creates; SubscribeVideoTrackTask reads client and call
     * from here.
     */
    public final MilatroClient client;

    public final MilatroVideoTrack track;

    public final MilatroCall2 call;

    /**
     * May be null, and every use below is guarded; the per-track listeners do not use this field
     * but read call.callListener instead.
     */
    public final MilatroCall2.MilatroCallListener listener;

    public CallRoomListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call,
                            MilatroCall2.MilatroCallListener listener) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onConnected(MilatroRoom room) {
        // Publishing, screen-capture transfer and subscriptions are handed to the client's
        // executor rather than run inside the connect callback.
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                room.publish(track, new StatusListener() {
                    @Override
                    public final void onError(MilatroError error) {
                        // The error is reported first, then the call is hung up, then ENDED with
                        // the NORMAL cause is sent. Only then is the call removed from
                        // call2sByStringId, so the map still holds the call while those listener
                        // callbacks run.
                        if (listener != null) {
                            listener.onError(call, -1, "Can not publish the local video track");
                        }
                        call.hangup(null);
                        if (listener != null) {
                            listener.onSignalingStateChange(call,
                                    MilatroCall2.SignalingState.ENDED,
                                    MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
                        }
                        client.call2sByStringId.remove(call.getCallId());
                    }

                    @Override
                    public final void onSuccess() {
                        // Only the first successful publish creates the timer; a later one reuses
                        // it instead of starting a second CallStatsTask. The task runs at once,
                        // then every 1000 ms.
                        if (call.timeoutTimer == null) {
                            call.timeoutTimer = new Timer();
                            call.timeoutTimer.schedule(new CallStatsTask(call), 0, 1000);
                        }
                        call.hasEnded = false;
                        // onLocalStream is raised only for video calls; an audio-only call
                        // publishes without this callback.
                        if (listener != null && call.isVideoCall()) {
                            listener.onLocalStream(call);
                        }
                    }
                });

                // Move an active screen capture over to the new room
                final MilatroVideoTrack screenCaptureTrack = call.screenTrack;
                // ScreenCapturerAndroid relies on MediaProjection, which needs API 21 (LOLLIPOP);
                // on older devices the existing screen track is left as it is.
                if (screenCaptureTrack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final String sessionToken = screenCaptureTrack.sessionToken;
                    // The capture is looked up by the old screen track's session token; if nothing
                    // is registered under it, nothing is republished.
                    final MilatroScreenCapture capture =
                            RequestRegistry.screenCaptures.get(sessionToken);
                    if (capture != null) {
                        // A new screen track is built from the stored activity, dimensions and
                        // projection intent; its audio and video flags are false, and the
                        // screenCapture flag and SCREEN type mark it as screen content.
                        capture.videoTrack = new MilatroVideoTrack();
                        capture.videoTrack.local = true;
                        capture.videoTrack.audio = false;
                        capture.videoTrack.video = false;
                        capture.videoTrack.screenCapture = true;
                        capture.videoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        capture.videoTrack.initScreenCapture(capture.activity, capture.dimensions,
                                new ScreenCapturerAndroid(capture.intent, new ScreenProjectionCallback()));
                        final MilatroVideoTrack videoTrack = capture.videoTrack;
                        room.publish(videoTrack, new StatusListener() {
                            @Override
                            public final void onSuccess() {
                                // This listener overrides only onSuccess. On success the call
                                // points at the new track, and the registry entry is moved from
                                // the old session token to the new track's token.
                                call.screenTrack = videoTrack;
                                RequestRegistry.screenCaptures
                                        .put(call.screenTrack.sessionToken, capture);
                                RequestRegistry.screenCaptures.remove(sessionToken);
                                if (listener != null) {
                                    listener.onVideoTrackAdded(call.screenTrack);
                                }
                            }
                        });
                    }
                }

                // Works on a copy so that local tracks can be dropped without touching
                // room.tracks. Removal walks from the end so index shifts skip nothing: for
                // [local, remoteA, remoteB], index 2 and index 1 are kept and index 0 is removed,
                // leaving [remoteA, remoteB].
                ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.tracks.values());
                if (tracks.size() > 0) {
                    for (int i = tracks.size() - 1; i >= 0; i--) {
                        MilatroVideoTrack videoTrack = tracks.get(i);
                        if (videoTrack.isLocal()) {
                            tracks.remove(i);
                        }
                    }
                }
                // Each remote track is subscribed with audio on, video only for a video call, and
                // screen off, the same options SubscribeVideoTrackTask uses for tracks that arrive
                // later.
                for (int i = 0; i < tracks.size(); i++) {
                    final MilatroVideoTrack track = tracks.get(i);
                    final MilatroClient client = CallRoomListener.this.client;
                    final MilatroCall2 call = CallRoomListener.this.call;
                    // Reads call.callListener at this point, not this class's listener field.
                    final MilatroCall2.MilatroCallListener callListener = call.callListener;
                    track.setListener(new CallTrackListener(client, track, call, callListener));

                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                    options.audio(true);
                    options.video(call.isVideoCall());
                    options.screen(false);
                    room.subscribe(track, options, new SubscribeCallback());
                }
            }
        });
    }

    /**
     * Disconnect is ignored; within this class the call is ended only by a room error or a failed
     * publish.
     */
    @Override
    public void onDisconnected(MilatroRoom room) {
    }

    @Override
    public void onError(MilatroRoom room, MilatroError error) {
        // Same sequence as a failed publish, but the end cause is CALL_NOT_EXIST_IN_SERVER and it
        // runs on the calling thread, not on the executor.
        if (listener != null) {
            listener.onError(call, -1, "The call is not existence");
        }
        call.hangup(null);
        if (listener != null) {
            listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED,
                    MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
        }
        client.call2sByStringId.remove(call.getCallId());
    }

    @Override
    public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {

    }

    @Override
    public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {

    }

    @Override
    public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack videoTrack) {
        // Tracks that arrive after connect are queued on the client executor, where they get the
        // same listener and subscription as the tracks found on connect.
        client.executor.execute(new SubscribeVideoTrackTask(room, this, videoTrack));
    }

    @Override
    public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack videoTrack) {
        client.executor.execute(new VideoTrackRemovedTask(room, this, videoTrack));
    }

    @Override
    public void onVideoTrackNotification(final RemoteParticipant participant,
                                         final MilatroVideoTrack track,
                                         final MilatroVideoTrack.MediaType mediaType) {
        client.executor.execute(new Runnable() {
            public final void run() {
                if (listener != null) {
                    // Only AUDIO and VIDEO are reported, each with the track's matching enabled
                    // flag; any other media type sends nothing.
                    switch (mediaType) {
                        case AUDIO:
                            listener.onTrackMediaStateChange(participant.getId(), mediaType,
                                    track.audioEnabled());
                            break;
                        case VIDEO:
                            listener.onTrackMediaStateChange(participant.getId(), mediaType,
                                    track.videoEnabled());
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant) {

    }

}
