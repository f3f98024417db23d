/*
 * Settles a sent message once the server replies. The listener for requestId is taken out of
 * RequestRegistry and told of success or failure. On success (r == 0), the user's participant row
 * gets the new seq. The message stored under localDbId then receives its server id, seq, creation
 * time and SENT state, and the conversation is fetched again for an UPDATE. On failure, the local
 * message is deleted and a DELETE change is sent.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendMessageResponseTask implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket request;

    public SendMessageResponseTask(MilatroPacket item, MilatroClient client) {
        this.request = item;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parseBody();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            String convId = request.optString("convId");
            String localId = request.optString("localDbId");

            // Unlike the other response handlers, this one uses remove, so a second response with
            // the same requestId finds no listener.
            StatusListener statusListener = RequestRegistry.statusListeners.remove(requestId);
            ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);

            // Send message success
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                String messageId = request.getString("msgId");
                int seq = request.getInt("seq");
                // createdAt stays 0 when request.data is null, and then both the creation time and
                // the timestamp below are 0.
                long createdAt = 0;
                JSONObject data = request.data;
                if (data != null) {
                    // A data object without created throws JSONException. The rest of the success
                    // path is then skipped, including the participant row and the message update.
                    createdAt = data.getLong("created");
                }

                // Save this user's participant row of the conversation, with the member role if it does not exist yet
                if (chatDatabase.hasParticipant(convId, client.getUserId())) {
                    // The same seq is passed for both sequence arguments; for example, seq 42 is
                    // written as 42 for each.
                    chatDatabase.updateParticipant(convId, client.getUserId(), seq, seq);
                } else {
                    chatDatabase.insertParticipant(convId, client.getUserId(), seq, seq, User.Role.MEMBER);
                }

                // The message is found by its local id with the flag true. If it is not stored,
                // the reply has updated only the participant row.
                Message message = chatDatabase.getMessage(convId, localId, client.getUserId(), true);
                if (message == null) {
                    return;
                }
                message.conversationId = convId;
                message.localId = localId;
                message.id = messageId;
                message.setCreatedAt(createdAt);
                // The local timestamp is also set to the creation time, alongside setCreatedAt.
                message.timestamp = createdAt;
                message.sequence = seq;
                message.setState(Message.State.SENT);
                chatDatabase.updateMessage(message);
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                    changeEventListener.onChangeEvent(change);
                }
                client.getConversationFromServer(convId, new ConversationUpdateCallback(client));
            } else {

                // Send message error
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, "Failed to send a message"));
                }
                // A failed send deletes the pending message by local id and reports it as a
                // DELETE. If the message is not stored, nothing more happens.
                Message message = chatDatabase.getMessage(convId, localId, client.getUserId(), true);
                if (message == null) {
                    return;
                }
                chatDatabase.deleteMessages(convId, client.getUserId(), new String[]{localId});
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                    changeEventListener.onChangeEvent(change);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
