package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a state that the other side of a 1:1 call reported (a SIP-style code) to the local call:
 * 180 and 183 ringing, 200 answered (by the device that the packet names), 486 and 603 busy, any
 * other code of 400 or more ended. A busy or ended call is cleaned up.
 */
public final class CallStateTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public CallStateTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        // The body is parsed here, on the task's thread, rather than when the packet arrives.
        packet.parseBody();
        try {
            String callId = packet.getString("callId");
            int code = packet.getInt("code");
            MilatroCall call = client.callsByStringId.get(callId);
            // States for a call this client does not know are dropped.
            if (call == null) {
                return;
            }
            MilatroCall.SignalingState state;
            String reason;
            if (code == 180 || code == 183) {
                state = MilatroCall.SignalingState.RINGING;
                reason = "Ringing";
            } else if (code == 200) {
                state = MilatroCall.SignalingState.ANSWERED;
                reason = "Answered";
            } else if (code == 486 || code == 603) {
                state = MilatroCall.SignalingState.BUSY;
                reason = "Busy";
            } else if (code >= 400) {
                state = MilatroCall.SignalingState.ENDED;
                reason = "Ended";
            } else {
                // Other codes, such as 100 or 181, are ignored and change nothing.
                return;
            }
            // Once callStatus is 1000, only a code of 400 or more replaces it; before that every
            // handled code is stored.
            if (call.callStatus != 1000 || code >= 400) {
                call.callStatus = code;
            }
            call.signalingState = state;
            if (code == 200) {
                // Only the answering device's signals apply from now on; its answer may be waiting
                call.peerDeviceId = packet.getStringOrDefault("deviceId", "");
                // The key is the call id joined to the device id, for example "c1" + "d2" gives
                // "c1d2"; remove takes the answer so it is applied only once.
                SdpMessage answer = client.sdpSignals.remove(callId + call.peerDeviceId);
                // Without an rtcSession the answer is discarded, because it has already been
                // removed.
                if (answer != null && call.rtcSession != null) {
                    call.rtcSession.setRemoteDescription(call, new JSONObject(answer.data));
                }
            }
            // The same text is passed as both reason arguments.
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, state, reason, code, reason);
            }
            // Clean-up comes after the listener, so the listener still sees the call before it is
            // torn down.
            if (code >= 400) {
                call.cleanUp(true);
            }
        } catch (JSONException e) {
            // A packet missing callId or code is logged and ignored.
            e.printStackTrace();
        }
    }
}
