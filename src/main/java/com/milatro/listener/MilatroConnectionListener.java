package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Connection events of a MilatroClient, and the calls that reach it.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onIncomingCall(MilatroCall call);

    /** A room call to this user; apps that make no room calls need not override it. */
    default void onIncomingCall2(MilatroCall2 call) {
        // By default the call is rejected: 486 is sent, so the caller sees busy, and the call's
        // resources are released.
        call.reject();
    }

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onTopicMessage(String topic, JSONObject message);
}
