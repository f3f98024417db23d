/*
 * Applies a pin or unpin event to a stored conversation. When isPin is true, pinnedMsgId is set to
 * msgId; otherwise it is cleared. The conversation is saved back to ChatDatabase and announced as
 * an UPDATE. Events for conversations not stored locally are ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class PinMessageHandler extends EventHandler {

    @Override
    public final void handle(MilatroPacket request, MilatroClient client) {
        request.parseBody();
        try {
            String pinnedMsgId = request.getString("msgId");
            String convId = request.getString("convId");
            boolean isPin = request.getBoolean("isPin");
            Conversation conversation = ChatDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
            if (conversation != null) {
                if (isPin) {
                    conversation.pinnedMsgId = pinnedMsgId;
                } else {
                    // Unpinning stores an empty string rather than null, whatever msgId was sent,
                    // so any pinned message is cleared.
                    conversation.pinnedMsgId = "";
                }
                ChatDatabase.getInstance(client.context).updateConversation(conversation);
                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(change);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
