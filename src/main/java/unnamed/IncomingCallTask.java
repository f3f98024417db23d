package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

public final class IncomingCallTask implements Runnable {

    public final MilatroClient client;
    public final MilatroRequest request;

    public IncomingCallTask(MilatroRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parseBody();
        MilatroConnectionListener connectionListener;
        try {
            String callId = this.request.getString("callId");
            // A call id already present is ignored, so duplicate incoming-call messages raise only
            // one call.
            if (client.C.get(callId) != null) return;

            boolean p2p = this.request.optBooleanOrFalse("peerToPeerCall");
            String from = this.request.getString("fromNumber");
            String to = this.request.getString("toNumber");
            // fromNumber, toNumber and fromInternal are required; if any is missing the
            // JSONException is printed and no call is created. The optional fields default to
            // false or the empty string.
            boolean fromInternal = this.request.getBoolean("fromInternal");
            boolean isVideoCall = this.request.optBooleanOrFalse("video");
            String fromAlias = this.request.getStringOrDefault("fromAlias", "");
            String toAlias = this.request.getStringOrDefault("toAlias", "");
            String customDataFromYourServer = this.request.getStringOrDefault("customDataFromYourServer", "");

            MilatroCall call = new MilatroCall(this.client, callId, from, to);
            // Set to true when the caller is not internal.
            call.h = !fromInternal;
            call.setVideoCall(isVideoCall);
            call.d = fromAlias;
            call.e = toAlias;
            call.n = false;
            call.q = customDataFromYourServer;
            call.t = p2p;

            // The raw request is stored under the call id before the listener is told of the call.
            client.E.put(callId, request);
            connectionListener = client.a_2;
            if (connectionListener != null) connectionListener.onIncomingCall(call);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
