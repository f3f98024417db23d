/*
 * Turns WebRTC peer-connection callbacks for one video track into server packets and listener
 * calls. ICE connection state changes and each newly gathered local candidate become packets whose
 * request ids come from a counter shared under RequestRegistry.lock. Each packet is enqueued on
 * the track's client's message dispatcher and is dropped when either is null. Connected and
 * disconnected ICE states and newly added streams also reach the track's listener; every other
 * callback is a no-op.
 */
package com.milatro.video;

import com.milatro.MilatroClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.MilatroPacket;
import unnamed.RequestDispatcher;
import unnamed.EventType;
import unnamed.RequestRegistry;

/**
 * Observer bound to one MilatroVideoTrack. It reports ICE state changes and local candidates to
 * the server as packets, and passes media events to the track's listener.
 */
public final class PeerObserver implements PeerConnection.Observer {

    /**
     * Read again on every callback, so every packet field and listener lookup goes through
     * whatever track is assigned at that moment.
     */
    public MilatroVideoTrack track;

    public PeerObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    /**
     * Signaling changes produce no packet or listener call.
     */
    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // The shared counter is incremented and read under the registry lock, so two callbacks on
        // different threads cannot take the same request id; the first id after a counter value of
        // 0 is 1.
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }

        MilatroPacket milatroPacket = new MilatroPacket(EventType.VIDEO_ROOM_MEDIA_STATE);
        milatroPacket.put("requestId", requestId);
        milatroPacket.put("serverTrackId", track.getId());

        // Every IceConnectionState constant handled below maps to its RTCIceConnectionState name,
        // e.g. FAILED becomes "RTCIceConnectionStateFailed"; a constant with no case keeps the
        // empty string.
        String state = "";
        switch (iceConnectionState) {
            case NEW:
                state = "RTCIceConnectionStateNew";
                break;
            case CHECKING:
                state = "RTCIceConnectionStateChecking";
                break;
            case CONNECTED:
                state = "RTCIceConnectionStateConnected";
                break;
            case COMPLETED:
                state = "RTCIceConnectionStateCompleted";
                break;
            case FAILED:
                state = "RTCIceConnectionStateFailed";
                break;
            case DISCONNECTED:
                state = "RTCIceConnectionStateDisconnected";
                break;
            case CLOSED:
                state = "RTCIceConnectionStateClosed";
                break;
        }

        milatroPacket.put("state", state);
        milatroPacket.put("serverPcId", track.accessToken);
        milatroPacket.put("localId", track.sessionToken);
        milatroPacket.put("roomId", track.getRoomId());
        milatroPacket.put("isLocal", track.isLocal());
        // The packet is sent only when both the client and its dispatcher exist; otherwise it is
        // silently dropped, and the listener below is still notified.
        MilatroClient milatroClient = track.milatroClient;
        if (milatroClient != null) {
            RequestDispatcher messageHandler = milatroClient.messageHandler;
            if (messageHandler != null) {
                messageHandler.enqueue(milatroPacket);
            }
        }

        // Only two ICE states reach the listener: CONNECTED and DISCONNECTED. NEW, CHECKING,
        // COMPLETED, FAILED and CLOSED are reported to the server but not to the listener.
        MilatroVideoTrack.Listener listener = track.listener;
        if (listener != null) {
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
            }
        }
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    /**
     * Each local candidate goes out as its own packet, with a fresh request id from the same
     * counter as the state packets.
     */
    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        MilatroPacket milatroPacket = new MilatroPacket(EventType.VIDEO_ENDPOINT_CANDIDATE);
        milatroPacket.put("requestId", requestId);
        milatroPacket.put("serverTrackId", track.getId());
        milatroPacket.put("serverPcId", track.accessToken);
        milatroPacket.put("roomId", track.getRoomId());
        milatroPacket.put("isLocal", track.isLocal());

        // The candidate's media id, m-line index and SDP line travel as a nested JSON object under
        // "data".
        JSONObject data = new JSONObject();
        try {
            data.put("sdpMid", sdpMid);
            data.put("sdpMLineIndex", sdpMLineIndex);
            data.put("candidate", sdp);
        } catch (JSONException e) {
            // A JSONException is only printed, and the packet is still sent with whichever fields
            // were added before it.
            e.printStackTrace();
        }
        milatroPacket.put("data", data);
        // Same null checks as the state packet: with no client or no dispatcher the candidate is
        // dropped.
        RequestDispatcher messageHandler = track.milatroClient != null ? track.milatroClient.messageHandler : null;
        if (messageHandler != null) {
            messageHandler.enqueue(milatroPacket);
        }
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        // The stream is stored before notifying, so the listener can read track.localStream inside
        // onMediaAvailable.
        track.localStream = mediaStream;
        MilatroVideoTrack.Listener listener = track.listener;
        if (listener != null) {
            listener.onMediaAvailable();
        }
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }

}
