/*
 * Handles the server's reply to an outgoing call request and completes or fails the pending call
 * it names. The reply's requestId is the key into both the client's numeric-id call map and the
 * shared status-listener registry, and this handler removes the entry from both. On a zero result
 * it records the server's call id, builds the ICE server list and starts a media session whose
 * callbacks send SDP and ICE candidates back through the client's message handler, each with a
 * fresh request id. A nonzero result becomes an error message that goes to the status listener and
 * the call listener. Request ids come from a counter guarded by RequestRegistry.lock.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.CallMediaSession;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Each instance handles one reply packet; the packet and client are fixed by the constructor and
 * exposed as public final fields.
 */
public final class CallResponseHandler implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket packet;

    public CallResponseHandler(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public final void run() {
        // Parsing comes first because every read below takes its fields from the packet body.
        packet.parseBody();

        try {
            // r is the result code: 0 takes the success branch and any other value takes the error
            // branch. A JSONException from any read in this try jumps to the catch at the end,
            // which skips the map removal there.
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            String customDataFromYourServer = packet.getStringOrDefault("customDataFromYourServer", "");
            // The call is null when no pending call is stored under this id. The status listener
            // is still notified in both branches.
            MilatroCall call = this.client.callsByNumericId.get(requestId);
            // Because the listener is removed here, a later reply with the same id finds no
            // listener to notify.
            StatusListener statusListener = RequestRegistry.statusListeners.remove(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                // This is the server's string id for the call. The stop request, the string-id map
                // and every SDP and candidate packet below carry it.
                String callId = packet.getString("callId");
                // The call was already cancelled locally, so ask the server to stop it.
                if (call != null && call.getCallStatus() == 487) {
                    int requestID;
                    // The id is drawn under the shared lock so that threads sending at the same
                    // time never get the same number.
                    synchronized (RequestRegistry.lock) {
                        requestID = ++RequestRegistry.lastRequestId;
                    }
                    MilatroPacket stopRequest = new MilatroPacket(EventType.CALL_STOP);
                    stopRequest.put("requestId", requestID);
                    stopRequest.put("callId", callId);
                    RequestDispatcher sender = this.client.messageHandler;
                    // The request is dropped rather than queued when no sender exists. The
                    // returned call gets no media setup.
                    if (sender != null) {
                        sender.enqueue(stopRequest);
                    }
                    // The entry is also removed here because the return below skips the removal at
                    // the end of the try.
                    this.client.callsByNumericId.remove(requestId);
                    return;
                }
                boolean p2p = packet.optBooleanOrFalse("peerToPeerCall");
                // A success reply without "toType" is taken as an internal call.
                boolean externalCall = packet.optString("toType").equalsIgnoreCase("external");
                // The value is cast to JSONArray, so a success reply must carry iceServers as an
                // array.
                JSONArray iceServers = (JSONArray) packet.get("iceServers");
                LinkedList<IceServer> iceServerList = new LinkedList<>();
                // Every ICE entry must carry "urls"; a STUN entry may leave out "username" and
                // "credential".
                for (int i = 0; i < iceServers.length(); i++) {
                    JSONObject ice = iceServers.getJSONObject(i);
                    // optString turns a missing username or credential into an empty string, so a
                    // STUN entry yields an IceServer with empty credentials.
                    iceServerList.add(new IceServer(ice.getString("urls"), ice.optString("username"), ice.optString("credential")));
                }
                // When no call is stored, the ICE list is built and discarded, and only the final
                // map removal has any effect.
                if (call != null) {
                    call.p2p = p2p;
                    call.signalingState = MilatroCall.SignalingState.CALLING;
                    call.callId = callId;
                    call.appToPhoneCall = externalCall;
                    call.customDataFromYourServer = customDataFromYourServer;
                    call.startExistCheck();
                    // Registering the call under its server id lets later packets that carry
                    // callId find it.
                    client.callsByStringId.put(callId, call);
                    CallMediaSession callMediaSession = new CallMediaSession(call, iceServerList, new CallMediaSession.CallSessionListener() {
                        @Override
                        public void onSdpCreated(SessionDescriptionData sdp) {
                            try {
                                JSONObject data = new JSONObject();
                                data.put("sdp", sdp.description);
                                // Type codes map to SDP kinds as these branches show. Any other
                                // code leaves "type" out of the data object, and the packet is
                                // still sent.
                                if (sdp.type == 1) {
                                    data.put("type", "offer");
                                } else if (sdp.type == 3) {
                                    data.put("type", "answer");
                                } else if (sdp.type == 2) {
                                    data.put("type", "pranswer");
                                }
                                MilatroPacket request = new MilatroPacket(EventType.CALL_SDP_CANDIDATE);
                                request.put("callId", callId);
                                request.put("data", data);
                                // Every SDP and candidate packet draws its own request id from the
                                // shared counter.
                                synchronized (RequestRegistry.lock) {
                                    request.put("requestId", ++RequestRegistry.lastRequestId);
                                }
                                request.put("type", "sdp");

                                client.messageHandler.enqueue(request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAddStream(MediaStream remoteStream) {
                            call.remoteStream = remoteStream;
                            if (call.callListener != null) {
                                call.callListener.onRemoteStream(call);
                            }
                            CallMediaSession session = call.rtcSession;
                            boolean mute = call.isMute();
                            // The call's current mute flag is reapplied to the session on the
                            // media executor once remote media exists.
                            CallMediaSession.executor.execute(new MuteTask(session, mute));
                        }

                        // Each local ICE candidate is sent to the server under the same callId,
                        // with its sdpMid, sdpMLineIndex and candidate line inside "data".
                        @Override
                        public void onCallStateChanged(IceCandidateData candidate) {
                            try {
                                JSONObject data = new JSONObject();
                                data.put("sdpMid", candidate.sdpMid);
                                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                                data.put("candidate", candidate.sdp);

                                MilatroPacket request = new MilatroPacket(EventType.CALL_SDP_CANDIDATE);
                                request.put("callId", callId);
                                synchronized (RequestRegistry.lock) {
                                    request.put("requestId", ++RequestRegistry.lastRequestId);
                                }
                                request.put("type", "candidate");
                                request.put("data", data);
                                client.messageHandler.enqueue(request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onIceStateChanged(CallMediaSession.CallSessionListener.IceState iceState) {
                            if (iceState == CallMediaSession.CallSessionListener.IceState.CONNECTED) {
                                // The status changes to 1000 only when it is 200 at the moment ICE
                                // connects. Any other status is left as it is, and the media-state
                                // callback still fires.
                                if (call.getCallStatus() == 200) {
                                    call.callStatus = 1000;
                                }
                                if (call.callListener != null) {
                                    call.callListener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
                                }
                            }
                            // Only the CONNECTED and DISCONNECTED ICE states reach the call
                            // listener. Other states produce no callback.
                            if (iceState == CallMediaSession.CallSessionListener.IceState.DISCONNECTED) {
                                if (call.callListener != null) {
                                    call.callListener.onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
                                }
                            }
                        }
                    });
                    call.rtcSession = callMediaSession;
                    // The session is stored on the call before it starts, so callbacks that read
                    // call.rtcSession find it.
                    callMediaSession.startCall(true);
                    RequestRegistry.statusListeners.remove(requestId);
                    // The CALLING signaling change is reported only for calls whose
                    // isAppToPhoneCall is false, that is, those not marked external from toType
                    // above.
                    if (call.callListener != null && !call.isAppToPhoneCall()) {
                        call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling", 100, "Trying");
                    }
                }
            } else {
                // This default covers every code not listed in the switch. For example, r = 12 or
                // r = -1 reports "Can not make a call." with that same code.
                String message = "Can not make a call.";
                switch (r) {
                    case 1:
                        message = "answer_url is empty.";
                        break;
                    case 2:
                        message = "answer_url SCCO format is incorrect.";
                        break;
                    case 3:
                        message = "To type is not internal or external.";
                        break;
                    case 4:
                        message = "From number not found.";
                        break;
                    case 5:
                        message = "From number is not your account's answer.";
                        break;
                    case 6:
                        message = "Sip trunk not found.";
                        break;
                    case 7:
                        message = "Sip trunk is not linked to your account.";
                        break;
                    case 8:
                        message = "Your balance is not enough to make a call.";
                        break;
                    case 9:
                        message = "Can not connect to charging server.";
                        break;
                    case 10:
                        message = "Pricing table is not configured.";
                        break;
                    case 11:
                        message = "This call is blocked.";
                        break;
                }
                if (statusListener != null) {
                    // The error carries the raw r together with the chosen message.
                    statusListener.onError(new MilatroError(r, message));
                }
                if (call != null) {
                    // Custom data is stored on the call even when the call fails, before onError
                    // runs, so the listener can read it from the call.
                    call.customDataFromYourServer = customDataFromYourServer;
                    if (call.callListener != null) {
                        call.callListener.onError(call, r, message);
                    }
                }
            }
            // The pending call is unregistered on every handled reply.
            this.client.callsByNumericId.remove(requestId);
        } catch (JSONException e) {
            // A malformed reply is only printed; neither the listener nor the call is told.
            e.printStackTrace();
        }
    }
}
