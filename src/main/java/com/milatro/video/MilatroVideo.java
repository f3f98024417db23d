/*
 * Static entry points of the video layer. They create a local track after permission checks, join
 * a room by queuing a join request on the client's dispatcher, and release a room together with
 * the WebRTC objects held in WebRtcManager's static fields. joinCallRoom ties these together: it
 * maps the call's quality to video dimensions, creates the local track, and connects with a
 * CallRoomListener that publishes the track once the room is connected. Each room is stored in
 * client.roomsByNumericId under the same id that the join packet carries.
 */
package com.milatro.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

import unnamed.ErrorDispatcher;
import unnamed.EventType;
import unnamed.IceServer;
import unnamed.RequestDispatcher;
import unnamed.RequestRegistry;
import unnamed.RequestHelper;
import unnamed.MilatroPacket;

public class MilatroVideo {

    /**
     * Static list of IceServer entries, replaced as a whole by setTracks.
     */
    public static LinkedList<IceServer> tracks;

    public static void setTracks(LinkedList<IceServer> _tracks) {
        tracks = _tracks;
    }

    public static MilatroRoom connect(MilatroClient client, String token,
                                       MilatroRoomListener listener) {
        // The room is returned at once in the CONNECTING state, because the join request is only
        // enqueued here.
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(listener);
        room.state = MilatroRoom.State.CONNECTING;
        // Next request id, shared with the other requests of the client
        int requestId;
        // The id is taken under RequestRegistry.lock so two concurrent requests never get the same
        // value. For example, with lastRequestId 41 this request uses 42 and stores 42.
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        // The room is registered under the request id before the packet is enqueued.
        client.roomsByNumericId.put(requestId, room);
        MilatroPacket packet =
                new MilatroPacket(EventType.VIDEO_ENDPOINT_JOIN_ROOM);
        RequestHelper.putRequestIds(requestId, packet, "requestId",
                "roomToken", token);
        RequestDispatcher requestDispatcher = client.messageHandler;
        // Without a message handler the packet is not sent, but the room stays registered and is
        // still returned.
        if (requestDispatcher != null) {
            requestDispatcher.enqueue(packet);
        }
        return room;
    }

    public static MilatroVideoTrack createLocalVideoTrack(Context context,
                                                           MilatroVideoTrack.Options options,
                                                           StatusListener listener) {
        // The camera is checked only when video is wanted. The microphone is checked only when
        // audio is wanted and the camera check passed, so at most one error is dispatched, and any
        // failure returns null without building a track.
        boolean hasPermission = true;
        if (options.videoEnabled()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    ErrorDispatcher.dispatch(-1, "Permission is not granted", listener);
                }
                hasPermission = false;
            }
        }
        if (hasPermission && options.audioEnabled()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    ErrorDispatcher.dispatch(-1, "Permission is not granted", listener);
                }
                hasPermission = false;
            }
        }
        if (!hasPermission) {
            return null;
        }
        MilatroVideoTrack videoTrack = new MilatroVideoTrack();
        videoTrack.setLocal();
        videoTrack.setAudioEnabled(options.audioEnabled());
        videoTrack.setVideoEnabled(options.videoEnabled());
        videoTrack.setScreenCapture(options.isScreenCapture());
        videoTrack.initLocalMedia(context, options);
        // onSuccess fires only after initLocalMedia has returned.
        if (listener != null) {
            listener.onSuccess();
        }
        return videoTrack;
    }

    public static void release(MilatroRoom room) {
        if (room != null) {
            // Each track is released from a copy of the map's values, and the map is cleared
            // afterwards.
            ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.tracks.values());
            for (int i = 0; i < tracks.size(); i++) {
                MilatroVideoTrack track = tracks.get(i);
                track.release();
            }
            room.tracks.clear();
            Context context = room.client.context;
            WebRtcManager webRtcManager = WebRtcManager.getInstance(context);
            // Release the shared WebRTC resources
            synchronized (webRtcManager) {
                PeerConnectionFactory peerConnectionFactory = WebRtcManager.peerConnectionFactory;
                if (peerConnectionFactory != null) {
                    peerConnectionFactory.dispose();
                    WebRtcManager.peerConnectionFactory = null;
                }
                EglBase eglBase = WebRtcManager.eglBase;
                if (eglBase != null) {
                    eglBase.release();
                    WebRtcManager.eglBase = null;
                }
                WebRtcManager.eglContext = null;
                WebRtcManager.instance = null;
            }
        }
    }

    /**
     * Bridges a MilatroCall2 onto a video room: builds the local track from the call's settings,
     * then joins the room named by the call's extraInfo token.
     */
    public static void joinCallRoom(MilatroClient client, MilatroCall2 call) {
        // Local media always includes audio; video follows the call type and screen is off.
        MilatroVideoTrack.Options videoTrackOptions = new MilatroVideoTrack.Options();
        videoTrackOptions.audio(true);
        videoTrackOptions.video(call.isVideoCall());
        videoTrackOptions.screen(false);
        MilatroCall2.VideoQuality quality = call.videoQuality;
        // A null quality, or a value not listed, leaves videoDimensions unset here.
        if (quality != null) {
            switch (quality) {
                case QUALITY_288P:
                    videoTrackOptions.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_480P:
                    videoTrackOptions.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_720P:
                    videoTrackOptions.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_1080P:
                    videoTrackOptions.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                    break;
            }
        }
        // No listener is passed: a missing permission gives a null track, reported to the call's
        // listener.
        MilatroVideoTrack localVideoTrack = MilatroVideo
                .createLocalVideoTrack(client.context, videoTrackOptions, null);
        // A null track means a permission check failed; the error goes to the call's listener, and
        // the call gets neither a local track nor a room.
        if (localVideoTrack == null) {
            if (call.callListener != null) {
                call.callListener.onError(call, -1, "Permission is not granted");
            }
            return;
        }

        // The call's mute and camera state are applied to the track before it is handed to the
        // room.
        localVideoTrack.mute(call.isMute());
        localVideoTrack.enableVideo(call.videoEnabled);

        call.localTrack = localVideoTrack;

        MilatroCall2.MilatroCallListener callListener = call.callListener;
        // call.extraInfo is used as the room token.
        MilatroRoom room = connect(client, call.extraInfo,
                new CallRoomListener(client, localVideoTrack, call,
                        callListener));
        call.room = room;
    }

}
