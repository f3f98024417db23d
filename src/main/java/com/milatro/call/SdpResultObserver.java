/*
 * Handles the results of setting a local or remote session description and moves the call forward.
 * Only onSetSuccess does any work: it runs on the client's executor, reports a local description
 * through the session listener, sets the matching flag on the call and flushes queued remote ICE
 * candidates. After a remote description built with createOffer, it also queues an OfferTask on
 * the session's static executor. Because the two flags live on the call, the order in which local
 * and remote sets finish doesn't matter, since whichever finishes second does the flush.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import unnamed.ConstraintsUtil;
import unnamed.LocalSdpObserver;
import unnamed.OfferTask;
import unnamed.SdpMessage;
import unnamed.SessionDescriptionData;

public final class SdpResultObserver implements SdpObserver {
    /**
     * Set only for a remote description. When true, an OfferTask is queued after the set succeeds.
     */
    public boolean createOffer;
    public MilatroCall call;
    /**
     * Chooses which branch runs in onSetSuccess and which flag it sets on the call.
     */
    public boolean isLocalDescription;

    public SdpResultObserver(boolean isLocalDescription, boolean createOffer, MilatroCall call) {
        this.isLocalDescription = isLocalDescription;
        this.createOffer = createOffer;
        this.call = call;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public final void onSetSuccess() {
        final MilatroClient client = this.call.client;
        // The work moves off the WebRTC callback thread onto the client's executor.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // call.rtcSession is read when the task runs. If the session has been cleared by
                // then, nothing happens, not even setting a flag.
                CallMediaSession rtcSession = call.rtcSession;
                if (rtcSession == null) return;
                if (isLocalDescription) {
                    SessionDescription localDescription = rtcSession.localDescription;
                    CallMediaSession.CallSessionListener listener = rtcSession.listener;
                    // Without a listener no SDP is reported, but localDescriptionSet is still set
                    // below.
                    if (listener != null) {
                        // OFFER maps to 1, PRANSWER to 2 and ANSWER to 3, the same numbering that
                        // setRemoteDescription accepts.
                        int sdpKind = 1;
                        SessionDescription.Type type = localDescription.type;
                        if (type == SessionDescription.Type.OFFER) {
                            sdpKind = 1;
                        } else if (type == SessionDescription.Type.PRANSWER) {
                            sdpKind = 2;
                        } else if (type == SessionDescription.Type.ANSWER) {
                            sdpKind = 3;
                        }
                        SessionDescriptionData sessionDescription = new SessionDescriptionData(sdpKind, localDescription.description);
                        listener.onSdpCreated(sessionDescription);
                    }

                    // Each side sets its own flag, either localDescriptionSet or remoteDescriptionSet.
                    // Queued remote ICE candidates are flushed only after both descriptions are
                    // set and the call status is 200 or 1000. Adding candidates before a remote
                    // description exists would fail.
                    call.localDescriptionSet = true;

                    if (call.remoteDescriptionSet) {
                        if (call.getCallStatus() == 200 || call.getCallStatus() == 1000) {
                            String key = call.getCallId() + call.peerDeviceId;
                            // The queue key is the call id followed by peerDeviceId. Draining
                            // empties the queue, so later runs add nothing twice. A malformed
                            // entry is skipped and the rest continue.
                            LinkedBlockingQueue<SdpMessage> queue = client.pendingSignals.get(key);
                            if (queue != null) {
                                while (!queue.isEmpty()) {
                                    SdpMessage iceCandidate = queue.poll();

                                    try {
                                        JSONObject data = new JSONObject(iceCandidate.data);
                                        rtcSession.addIceCandidate(data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The remote branch mirrors the local one: it sets its own flag and flushes
                    // the candidate queue only if the local flag is already set.
                    call.remoteDescriptionSet = true;
                    if (call.localDescriptionSet) {
                        if (call.getCallStatus() == 200 || call.getCallStatus() == 1000) {
                            String key = call.getCallId() + call.peerDeviceId;
                            LinkedBlockingQueue<SdpMessage> queue = client.pendingSignals.get(key);
                            if (queue != null) {
                                while (!queue.isEmpty()) {
                                    SdpMessage iceCandidate = queue.poll();

                                    try {
                                        JSONObject data = new JSONObject(iceCandidate.data);
                                        rtcSession.addIceCandidate(data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                // Only a remote description with createOffer leads to an OfferTask. It asks to
                // receive video only for a video call and runs on the static executor of
                // CallMediaSession.
                if (!isLocalDescription && createOffer) {
                    MediaConstraints offerConstraints = new MediaConstraints();
                    ConstraintsUtil.add("OfferToReceiveAudio", "true", offerConstraints.mandatory);
                    if (call.isVideoCall()) {
                        ConstraintsUtil.add("OfferToReceiveVideo", "true", offerConstraints.mandatory);
                    } else {
                        ConstraintsUtil.add("OfferToReceiveVideo", "false", offerConstraints.mandatory);
                    }
                    LocalSdpObserver localSdpObserver = new LocalSdpObserver(false, call);
                    CallMediaSession.executor.execute(new OfferTask(rtcSession, localSdpObserver, offerConstraints));
                }
            }
        });
    }

    @Override
    public final void onCreateFailure(String s) {
    }

    @Override
    public final void onSetFailure(String s) {
    }
}
