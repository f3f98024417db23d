/*
 * Drives the SDP exchange for one track's peer connection, with each callback handed to the
 * client's executor instead of running on the calling thread. For a local track, a created
 * description is recorded with a numeric type and set as the local description. Once that set
 * succeeds, the offer is sent to the server as a VIDEO_ENDPOINT_SDP request under a fresh request
 * id. For a remote track, a successful set marks the track ICE-ready and adds the queued ICE
 * candidates to the peer connection.
 */
package unnamed;

import com.milatro.video.MilatroVideoTrack;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class TrackSdpObserver implements SdpObserver {
    /**
     * Written in onCreateSuccess and read in onSetSuccess, so on the local side a create must
     * precede the set that this observer reports.
     */
    public SessionDescriptionData localSdp;
    public MilatroVideoTrack track;
    public boolean isLocal;

    public TrackSdpObserver(final MilatroVideoTrack track, final boolean isLocal) {
        this.track = track;
        this.isLocal = isLocal;
    }

    @Override
    public final void onCreateSuccess(final SessionDescription sessionDescription) {
        this.track.milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Descriptions created for a remote track are not applied here.
                if (TrackSdpObserver.this.isLocal) {
                    // Type codes are 1 for OFFER, 2 for PRANSWER and 3 for ANSWER; any other type
                    // also stays 1.
                    int sdpType = 1;
                    if (sessionDescription.type != SessionDescription.Type.OFFER) {
                        if (sessionDescription.type == SessionDescription.Type.PRANSWER) {
                            sdpType = 2;
                        } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                            sdpType = 3;
                        }
                    }

                    localSdp = new SessionDescriptionData(sdpType, sessionDescription.description);
                    // Passing this observer means its onSetSuccess runs once the local description
                    // has been set.
                    track.peerConnection.setLocalDescription(TrackSdpObserver.this, sessionDescription);
                }
            }
        });
    }

    @Override
    public final void onSetSuccess() {
        this.track.milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Local side sends its offer to the server; remote side flushes the queued ICE candidates.
                if (TrackSdpObserver.this.isLocal) {
                    track.remoteDescriptionSet = true;
                    int requestID;
                    // The shared lock keeps request ids unique when several threads increment the
                    // counter.
                    synchronized(RequestRegistry.lock) {
                        requestID = ++RequestRegistry.lastRequestId;
                    }

                    MilatroPacket request = new MilatroPacket(EventType.VIDEO_ENDPOINT_SDP);
                    request.put("requestId", requestID);
                    request.put("serverTrackId", track.getId());
                    request.put("serverPcId", track.accessToken);
                    request.put("roomId", track.getRoomId());
                    request.put("isLocal", true);
                    JSONObject data = new JSONObject();

                    try {
                        data.put("sdp", localSdp.description);
                        // The type is always sent as "offer", whatever code was stored in
                        // localSdp.
                        data.put("type", "offer");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    request.put("data", data);
                    RequestDispatcher requestDispatcher = track.milatroClient.messageHandler;
                    // Without a dispatcher the offer is dropped without any notice.
                    if (requestDispatcher != null) {
                        requestDispatcher.enqueue(request);
                    }
                } else {
                    track.iceReady = true;
                    LinkedBlockingQueue<IceCandidateData> pendingCandidates = track.pendingCandidates;
                    if (pendingCandidates != null) {
                        // Candidates are removed one at a time with poll, and each one is added
                        // while holding the track's monitor.
                        while(!pendingCandidates.isEmpty()) {
                            IceCandidateData iceCandidate = pendingCandidates.poll();
                            synchronized(track) {
                                IceCandidate candidate = new IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
                                track.peerConnection.addIceCandidate(candidate);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onCreateFailure(String error) {
    }

    @Override
    public final void onSetFailure(String error) {
    }
}
