/*
 * Applies the server reply to a pin or unpin request. On r == 0 it signals the request's status
 * listener and looks up the message waiting under the same requestId. It then sets or clears
 * pinnedMsgId on that message's conversation, read for the current user, saves it to ChatDatabase
 * and emits an UPDATE change for the conversation. On any other r it reports a MilatroError with
 * the server's message. In both cases the pending message is dropped, even when no conversation is
 * found.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class PinMessageResponseHandler extends EventHandler {
    @Override
    public final void handle(MilatroPacket packet, MilatroClient client) {
        packet.parseBody();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // optBoolean gives false when isPin is absent, so such a reply is handled as an unpin.
            boolean isPin = packet.optBoolean("isPin");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }

                Message message = client.messagesByRequestId.get(requestId);
                if (message != null) {
                    Conversation conversation = ChatDatabase.getInstance(client.context).getConversation(message.getConversationId(), client.getUserId());
                    if (conversation != null) {
                        if (isPin) {
                            conversation.pinnedMsgId = message.getId();
                        } else {
                            // An empty pinnedMsgId is how a conversation with no pinned message is
                            // stored.
                            conversation.pinnedMsgId = "";
                        }

                        ChatDatabase.getInstance(client.context).updateConversation(conversation);

                        ChangeEventListener changeEventListener = client.changeEventListener;
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                    
                    client.messagesByRequestId.remove(requestId);
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, packet.getStringOrDefault("message", "")));
                }
                client.messagesByRequestId.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
