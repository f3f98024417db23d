/*
 * Routes one incoming call signal to the call's rtc session, either applying it now or queuing it
 * on the client. The packet is parsed and the call is looked up by callId in
 * client.callsByStringId. An unknown call, or one answered elsewhere, ends the task there. At
 * status 1000, an sdp whose first BUNDLE line mentions video turns an audio call into a video call
 * and forces renegotiation. Whether an sdp or candidate is applied or queued under callId plus
 * deviceId depends on the call direction, the status and, for candidates, both description flags.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallSignalTask implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket request;

    public CallSignalTask(MilatroPacket item, MilatroClient client) {
        this.request = item;
        this.client = client;
    }

    @Override
    public final void run() {
        // parseBody runs before any getter. A JSONException from any lookup below is only printed,
        // and every step after the failing one is skipped.
        request.parseBody();
        try {
            String callId = request.getString("callId");
            // A missing deviceId becomes the empty string, so the queue key below is then just the
            // callId.
            String deviceId = request.getStringOrDefault("deviceId", "");

            MilatroCall call = client.callsByStringId.get(callId);
            if (call == null) {
                return;
            }
            // Calls answered elsewhere ignore further signalling.
            if (call.answeredElsewhere) {
                return;
            }

            String type = request.getString("type");
            String data = request.getString("data");
            SdpMessage message = new SdpMessage(type, data);
            if (!call.outgoing) {
                // Records the sending device only for incoming calls.
                call.peerDeviceId = deviceId;
            }

            int callStatus = call.getCallStatus();
            boolean needToUpgradeCall = false;
            // Check if this is a video upgrade request: only the first BUNDLE line is inspected
            if (callStatus == 1000 && !call.isVideoCall() && type.equals("sdp")) {
                // The data of an sdp signal is itself a JSON string holding an sdp field.
                // Splitting that on CRLF gives the session description lines.
                JSONObject sdpObj = new JSONObject(data);
                String sdpString = sdpObj.getString("sdp");
                String[] lines = sdpString.split("\r\n");
                for (String line1 : lines) {
                    if (line1 != null && line1.contains("a=group:BUNDLE")) {
                        if (line1.contains("video")) {
                            needToUpgradeCall = true;
                            call.setVideoCall(true);
                        }
                        break;
                    }
                }
            }

            // Example: callId "c1" with deviceId "d2" gives the key "c1d2".
            String key = callId + deviceId;
            // The status is read again after the upgrade check, so the branches below use the
            // current value.
            callStatus = call.getCallStatus();

            // The same data string is parsed for both sdp and candidate signals. The type is
            // matched ignoring case here, but the upgrade check above compares exactly, so a type
            // of "SDP" takes this branch without the upgrade check.
            JSONObject sdp = new JSONObject(message.data);
            if (message.type.equalsIgnoreCase("sdp")) {
                // A video upgrade clears both description flags and resets the handler state before the
                // new sdp is applied.
                if (needToUpgradeCall) {
                    call.localDescriptionSet = false;
                    call.remoteDescriptionSet = false;
                    call.rtcSession.renegotiate(false, false);
                    call.rtcSession.setRemoteDescription(call, sdp);
                } else if (call.isAppToPhoneCall()) {
                    call.rtcSession.setRemoteDescription(call, sdp);
                } else if (call.isPhoneToAppCall()) {
                    // Phone-to-app calls apply the sdp only at status 200 or 1000. Any other
                    // status queues it under key.
                    if (callStatus == 200 || callStatus == 1000) {
                        call.rtcSession.setRemoteDescription(call, sdp);
                    } else {
                        client.enqueueSignal(key, message);
                    }
                } else if (call.outgoing) {
                    if (callStatus == 200 || callStatus == 1000) {
                        // On an outgoing call, only the device recorded above may apply an sdp. Signals
                        // from other devices are queued.
                        if (call.peerDeviceId != null && call.peerDeviceId.equals(deviceId)) {
                            call.rtcSession.setRemoteDescription(call, sdp);
                        } else {
                            client.enqueueSignal(key, message);
                        }
                    } else {
                        client.enqueueSignal(key, message);
                    }
                } else {
                    // The remaining incoming calls wait until the peer connection exists, and
                    // earlier sdps are queued.
                    if (call.peerConnectionCreated) {
                        call.rtcSession.setRemoteDescription(call, sdp);
                    } else {
                        client.enqueueSignal(key, message);
                    }
                }
            } else {
                // At status 1000, candidates are dropped rather than queued.
                if (callStatus == 1000) {
                    return;
                }

                // Candidates are applied only at status 200 with both descriptions set. Otherwise they
                // are queued.
                if (callStatus == 200 && call.localDescriptionSet && call.remoteDescriptionSet) {
                    call.rtcSession.addIceCandidate(sdp);
                } else {
                    client.enqueueSignal(key, message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
