package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Takes the reply to accepting a transferred chat: on success the conversation is fetched and
 * AcceptCallback finishes the accept; an error goes to the caller's listener.
 */
public final class TransferResponseListener extends StatusListener {
    public final ChatRequest request;
    public final MilatroClient client;
    public final CallbackListener<Conversation> listener;

    /**
     * The listener may be null; errors are then dropped.
     */
    public TransferResponseListener(ChatRequest request, MilatroClient client, CallbackListener<Conversation> listener) {
        this.request = request;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        // Only request.convId is used here; AcceptCallback gets this listener so it can reach the
        // request, client and caller.
        client.getConversationFromServer(request.convId, new AcceptCallback(this));
    }

    @Override
    public void onError(MilatroError error) {
        // A null listener makes a failed accept silent.
        if (listener != null) {
            listener.onError(error);
        }
    }
}
