/*
 * Implements WebRTC's PeerConnection.Observer for one MilatroCall and forwards only the ICE
 * connection state, new local candidates and added streams. Each forwarding callback looks the
 * listener up again through listener(), so an event is dropped while the call has no rtcSession or
 * that session has no listener; every other callback does nothing.
 */
package com.milatro.call;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.IceCandidateData;

/**
 * Passes the peer connection events of a 1:1 call that the call acts on (local ICE candidates,
 * ICE state, the remote stream) to the listener of the call's media session.
 */
public final class PeerObserver implements PeerConnection.Observer {
    public final MilatroCall call;

    public PeerObserver(MilatroCall call) {
        this.call = call;
    }

    /**
     * Reads call.rtcSession on each event instead of caching it, so a session that is later set,
     * replaced or cleared on the call is picked up; returns null when there is none.
     */
    private CallMediaSession.CallSessionListener listener() {
        CallMediaSession session = call.rtcSession;
        return session == null ? null : session.listener;
    }

    /**
     * Signaling, receiving, gathering, removed-candidate, removed-stream, data channel,
     * renegotiation and track events are ignored here.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        CallMediaSession.CallSessionListener listener = listener();
        if (listener != null) {
            // Maps the WebRTC state to the session's IceState by constant name; valueOf throws
            // IllegalArgumentException if IceState has no constant of that name, so the two enums
            // must keep matching names.
            listener.onIceStateChanged(CallMediaSession.CallSessionListener.IceState.valueOf(newState.name()));
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        CallMediaSession.CallSessionListener listener = listener();
        if (listener != null) {
            // Copies the candidate's media id, m-line index and SDP line into an IceCandidateData,
            // so the listener gets it through onCallStateChanged rather than as a WebRTC type.
            listener.onCallStateChanged(new IceCandidateData(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
        CallMediaSession.CallSessionListener listener = listener();
        if (listener != null) {
            listener.onAddStream(stream);
        }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }
}
