/*
 * Handles a successful conversation result on behalf of a TransferResponseListener. The caller's
 * listener, if any, gets the conversation first; then the local database is checked for the
 * request's conversation id under the client's user id. If that conversation is already stored,
 * the client's change listener gets an UPDATE; otherwise it is inserted, the returned row id is
 * written into statusCode, and an INSERT is reported.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import unnamed.ChatDatabase;

public final class AcceptCallback extends CallbackListener<Conversation> {

    /**
     * Supplies the caller's listener, the client and the original request.
     */
    private final TransferResponseListener owner;

    public AcceptCallback(TransferResponseListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        CallbackListener callplacedListener;
        callplacedListener = this.owner.listener;
        if (callplacedListener != null) {
            callplacedListener.onSuccess(conversation);
        }
        ChatDatabase db = ChatDatabase.getInstance(this.owner.client.context);
        Conversation localConv = db.getConversation(this.owner.request.convId, this.owner.client.getUserId());
        MilatroClient milatroClient = this.owner.client;
        ChangeEventListener changeListener;
        changeListener = milatroClient.changeEventListener;
        if (localConv != null) {
            if (changeListener != null) {
                changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
            }
        } else {
            long id = ChatDatabase.getInstance(milatroClient.context).insertConversation(conversation);
            // The long row id is narrowed to int; the UPDATE branch leaves statusCode as it
            // arrived.
            conversation.statusCode = (int) id;

            if (changeListener != null) {
                changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
            }
        }

    }
}
