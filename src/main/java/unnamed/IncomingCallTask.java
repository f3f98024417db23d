/*
 * Turns an incoming-call packet into a MilatroCall and announces it: run() parses the packet body,
 * ignores a call id already in client.callsByStringId, builds the call from the packet's fields,
 * stores the packet in client.pendingRequests under the call id and passes the call to the
 * connection listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

public final class IncomingCallTask implements Runnable {

    public final MilatroClient client;
    public final MilatroPacket request;

    public IncomingCallTask(MilatroPacket request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parseBody();
        MilatroConnectionListener connectionListener;
        try {
            String callId = this.request.getString("callId");
            // A call id that is already known is dropped, so repeated notices do not raise a
            // second call.
            if (client.callsByStringId.get(callId) != null) return;

            boolean p2p = this.request.optBooleanOrFalse("peerToPeerCall");
            String from = this.request.getString("fromNumber");
            String to = this.request.getString("toNumber");
            boolean fromInternal = this.request.getBoolean("fromInternal");
            boolean isVideoCall = this.request.optBooleanOrFalse("video");
            String fromAlias = this.request.getStringOrDefault("fromAlias", "");
            String toAlias = this.request.getStringOrDefault("toAlias", "");
            String customDataFromYourServer = this.request.getStringOrDefault("customDataFromYourServer", "");

            MilatroCall call = new MilatroCall(this.client, callId, from, to);
            // Calls that are not from an internal user are flagged as phone-to-app.
            call.phoneToAppCallFlag = !fromInternal;
            call.setVideoCall(isVideoCall);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            call.outgoing = false;
            call.customDataFromYourServer = customDataFromYourServer;
            call.p2p = p2p;

            client.pendingRequests.put(callId, request);
            connectionListener = client.connectionListener;
            if (connectionListener != null) connectionListener.onIncomingCall(call);

        } catch (JSONException ex) {
            // A JSONException from any read ends the task after printing its trace, with nothing
            // stored or announced.
            ex.printStackTrace();
        }
    }
}
