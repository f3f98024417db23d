// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its descriptions, gathers one local host candidate per m= line, connects once both
 * descriptions and a remote candidate are in, and counts what it would have received.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /**
     * This stub stores the configuration but never reads it, whereas the real connection applies
     * its ICE servers, bundle, RTCP mux and SDP semantics settings.
     */
    final RTCConfiguration config;
    final Observer observer;
    final List<MediaStream> localStreams = new ArrayList<>();
    final List<IceCandidate> remoteCandidates = new ArrayList<>();
    SessionDescription localDescription;
    SessionDescription remoteDescription;
    SignalingState signalingState = SignalingState.STABLE;
    IceConnectionState iceState = IceConnectionState.NEW;
    MediaStream remoteStream;
    long connectedAt;
    boolean closed;
    private final int port = 40000 + PeerConnectionFactory.ids.incrementAndGet();

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /** Observer calls run on the factory's signaling thread, as the real library's do. */
    private void post(Runnable event) {
        PeerConnectionFactory.signaling.execute(event);
    }

    public boolean addStream(MediaStream stream) {
        return !closed && localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /** An SDP with an m= line and an msid per local track, and for an offer the wanted receive directions. */
    String describe(MediaConstraints constraints) {
        StringBuilder media = new StringBuilder();
        List<String> mids = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                mids.add("audio");
                media.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                mids.add("video");
                media.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
        }
        if (constraints != null && "true".equals(constraints.get("OfferToReceiveAudio")) && !mids.contains("audio")) {
            mids.add("audio");
            media.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=recvonly\r\n");
        }
        if (constraints != null && "true".equals(constraints.get("OfferToReceiveVideo")) && !mids.contains("video")) {
            mids.add("video");
            media.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=recvonly\r\n");
        }
        // A real SDP also carries ICE credentials, a DTLS fingerprint and full codec lists; this
        // one has none of them and takes its origin session id from the per-connection port.
        return "v=0\r\no=- " + port + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE "
                + String.join(" ", mids) + "\r\n" + media;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = describe(constraints);
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            post(() -> sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription."));
            return;
        }
        String sdp = describe(constraints);
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    /** Keeps the description, then gathers one host candidate per m= line of it. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        post(() -> {
            // The real connection rejects a description in the wrong signaling state through
            // onSetFailure, while here every call succeeds.
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            int index = 0;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    String mid = line.substring(2, line.indexOf(' '));
                    observer.onIceCandidate(new IceCandidate(mid, index++,
                            "candidate:" + port + " 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
                }
            }
            // The real connection reports GATHERING before COMPLETE and gathers from network
            // interfaces and ICE servers; this stub goes straight to COMPLETE with loopback
            // candidates only.
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        });
    }

    /** Keeps the description; its msid lines become the remote stream and its tracks. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        post(() -> {
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            MediaStream stream = null;
            boolean video = false;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    video = line.startsWith("m=video");
                } else if (line.startsWith("a=msid:")) {
                    String[] ids = line.substring(7).split(" ");
                    if (stream == null) {
                        stream = new MediaStream(ids[0]);
                    }
                    if (video) {
                        stream.addTrack(new VideoTrack(ids[1]));
                    } else {
                        stream.addTrack(new AudioTrack(ids[1]));
                    }
                }
            }
            if (stream != null && (remoteStream == null || !stream.getId().equals(remoteStream.getId())
                    || stream.videoTracks.size() != remoteStream.videoTracks.size())) {
                remoteStream = stream;
                // This stub never calls onAddTrack, whereas the real connection reports each new
                // remote receiver through it.
                observer.onAddStream(stream);
            }
            checkConnected();
        });
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /** ICE connects once both descriptions and a remote candidate are in. */
    private void checkConnected() {
        if (!closed && iceState != IceConnectionState.CONNECTED && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            // No connectivity checks run and candidate contents are never examined, so CHECKING
            // and CONNECTED are reported back to back.
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            iceState = IceConnectionState.CONNECTED;
            connectedAt = System.currentTimeMillis();
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) {
            return false;
        }
        remoteCandidates.add(candidate);
        post(this::checkConnected);
        return true;
    }

    /**
     * Inbound counters of each remote track for the time that the connection has been up: audio
     * as 50 packets of 160 bytes a second, video as 30 frames of 1200 bytes a second.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis();
        java.util.Map<String, RTCStats> stats = new java.util.HashMap<>();
        if (iceState == IceConnectionState.CONNECTED && remoteStream != null) {
            long elapsed = now - connectedAt;
            for (MediaStreamTrack track : remoteTracks()) {
                boolean audio = track instanceof AudioTrack;
                long packets = elapsed * (audio ? 50 : 30) / 1000;
                java.util.Map<String, Object> members = new java.util.HashMap<>();
                members.put("kind", audio ? "audio" : "video");
                members.put("trackIdentifier", track.id());
                members.put("packetsReceived", packets);
                members.put("bytesReceived", java.math.BigInteger.valueOf(packets * (audio ? 160 : 1200)));
                members.put("packetsLost", 0);
                // A real report also holds transport, candidate-pair and codec entries, while this
                // stub builds only inbound-rtp ones.
                stats.put("RTCInboundRTP" + track.id(), new RTCStats(now * 1000, "inbound-rtp", "RTCInboundRTP" + track.id(), members));
            }
        }
        post(() -> callback.onStatsDelivered(new RTCStatsReport(now * 1000, stats)));
    }

    private List<MediaStreamTrack> remoteTracks() {
        List<MediaStreamTrack> tracks = new ArrayList<>(remoteStream.audioTracks);
        tracks.addAll(remoteStream.videoTracks);
        return tracks;
    }

    public void close() {
        if (!closed) {
            closed = true;
            iceState = IceConnectionState.CLOSED;
            post(() -> setSignalingState(SignalingState.CLOSED));
        }
    }

    public void dispose() {
        close();
    }
}
