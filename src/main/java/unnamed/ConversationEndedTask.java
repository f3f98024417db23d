/*
 * Reacts to a server notice that a conversation has ended. It parses the packet, marks the locally
 * stored conversation as ended, saves it, and passes the conversation and the local record of the
 * user who ended it to the live-chat listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONException;

public final class ConversationEndedTask implements Runnable {
    public final MilatroPacket payload;
    public final MilatroClient client;
    public ConversationEndedTask(MilatroPacket payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        payload.parseBody();
        try {
            String convId = payload.getString("convId");
            String endedBy = payload.getString("endedby");
            ChatDatabase db = ChatDatabase.getInstance(this.client.context);
            Conversation conversation = db.getConversation(convId, this.client.getUserId());
            // Only a stored conversation that is not yet ended is changed. A repeated notice, or
            // one for an unknown conversation, does nothing and fires no callback.
            if (conversation != null && !conversation.isEnded()) {
                conversation.ended = true;
                db.updateConversation(conversation);
                // The ender is read only from the local store and is not fetched from the server
                // here.
                User user= db.getUser(endedBy);
                LiveChatEventListener liveChatEventListener = this.client.liveChatEventListener;
                if (liveChatEventListener != null) {
                    liveChatEventListener.onConversationEnded(conversation, user);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
