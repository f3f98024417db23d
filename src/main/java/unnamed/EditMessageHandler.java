/*
 * Applies a remote edit to a stored message. The packet's newContent is a JSON string whose
 * content field replaces the message text in the local ChatDatabase. The listener then gets an
 * UPDATE for the message. The conversation is fetched again so that MessageEditCallback can report
 * it when this message is the conversation's last one. Edits to messages not found locally are
 * ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class EditMessageHandler extends EventHandler {

    @Override
    public final void handle(MilatroPacket request, MilatroClient client) {
        request.parseBody();
        try {
            String convId = request.getString("convId");
            String msgId = request.getString("msgId");
            String newContentString = request.getString("newContent");
            JSONObject json = new JSONObject(newContentString);
            String newContent = json.getString("content");

            ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
            // The message is looked up by convId and msgId for the current user with the flag
            // false, where SendMessageResponseTask passes true with a local id.
            Message message = chatDatabase.getMessage(convId, msgId, client.getUserId(), false);
            if (message != null) {
                message.text = newContent;
                chatDatabase.updateMessage(message);
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                    changeEventListener.onChangeEvent(change);
                }
                client.getConversationFromServer(convId, new MessageEditCallback(message, changeEventListener));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
