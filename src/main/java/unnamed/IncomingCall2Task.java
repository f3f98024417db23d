package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * A room call to this user: the call is made with its room's token and handed to the connection
 * listener. A call id already known is ignored.
 */
public final class IncomingCall2Task implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public IncomingCall2Task(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            String callId = packet.getString("callId");
            // A call id already in call2sByStringId is ignored, so a known call gets no second
            // call object and no second listener event.
            if (client.call2sByStringId.containsKey(callId)) {
                return;
            }
            MilatroCall2 call = new MilatroCall2(client, callId, packet.getString("fromNumber"), packet.getString("toNumber"),
                    packet.getString("roomToken"));
            // optBoolean gives false when "video" is absent, so such a call is not marked as a
            // video call.
            call.setVideoCall(packet.optBoolean("video"));
            MilatroConnectionListener listener = client.connectionListener;
            if (listener != null) {
                // With no connection listener, the new call object is simply dropped.
                listener.onIncomingCall2(call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
