package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes an incoming call-info packet to the listener of the matching call, searching MilatroCall
 * first and then MilatroCall2.
 */
public final class CallInfoRunnable implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public CallInfoRunnable(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public final void run() {
        packet.parseBody();
        try {
            String callId = packet.getString("callId");
            JSONObject info = (JSONObject) packet.get("info");

            MilatroCall call = client.callsByStringId.get(callId);
            if (call != null) {
                MilatroCall.MilatroCallListener callListener = call.callListener;
                if (callListener != null) {
                    callListener.onCallInfo(call, info);
                }

                // A callId found among MilatroCall entries is never also looked up among
                // MilatroCall2.
                return;
            }

            MilatroCall2 call2 = client.call2sByStringId.get(callId);
            if (call2 != null) {
                MilatroCall2.MilatroCallListener callListener = call2.callListener;
                if (callListener != null) {
                    callListener.onCallInfo(call2, info);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
