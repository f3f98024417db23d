/*
 * Applies the server's reply to a delete-messages request. On success (r == 0) it sends a DELETE
 * change for each listed message still stored locally, marks those rows and then removes them, and
 * refreshes the conversation preview if the newest message was among them. It then calls the
 * status listener registered under the request id. On a non-zero r it passes the server code and
 * message to onError instead. A JSONException is printed and no listener is called.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesResponseTask implements Runnable {
    public final MilatroPacket payload;
    public final MilatroClient client;
    public DeleteMessagesResponseTask(MilatroPacket payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        payload.parseBody();

        try {
            int result = payload.getInt("r");
            int requestId = payload.getInt("requestId");
            // The listener is fetched before branching so both paths can use it. Its registry
            // entry is not removed here.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (result == 0) {
                ChatDatabase db = ChatDatabase.getInstance(this.client.context);
                String convId = payload.getString("convId");
                ChangeEventListener changeEventListener = this.client.changeEventListener;
                JSONArray messageIds = (JSONArray) payload.get("messageIds");
                String[] localIds = new String[messageIds.length()];
                // The server's message ids are used as local ids. Each message is read before
                // deletion so its change event still carries the message data.
                for (int i = 0; i < messageIds.length(); i++) {
                    localIds[i] = messageIds.getString(i);
                    Message message = ChatDatabase.getInstance(this.client.context).getMessage(convId, messageIds.getString(i), this.client.getUserId(), false);
                    if (message != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                        // Notify change
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(change);
                        }
                    }
                }
                // This call happens, and the newest server_created_at is queried, before
                // deleteMessages runs, so the query still sees the rows being deleted. If the
                // conversation has no rows, serverCreatedAt stays 0.
                long maxServerCreatedAt = db.updateDeleteMessageLocalById(convId, this.client.getUserId(), localIds);
                Cursor cursor = db.readDb.rawQuery("SELECT server_created_at FROM messages " +
                        "WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, this.client.getUserId()});
                long serverCreatedAt = 0L;
                if (cursor != null && cursor.moveToFirst()) {
                    serverCreatedAt = cursor.getLong(0);
                }
                if (cursor != null) {
                    cursor.close();
                }

                db.deleteMessages(convId, this.client.getUserId(), localIds);
                // Equal values mean the deleted set reached the newest message. For example, if
                // both values are 500 the preview is rebuilt; deleting only a message at 300
                // leaves it as is. When no message remains, the preview becomes an empty
                // NOTIFICATION.
                if (maxServerCreatedAt == serverCreatedAt) {
                    Message lastMessage = db.getLastMessage(convId, this.client.getUserId());
                    Conversation conversation = db.getConversation(convId, this.client.getUserId());
                    if (conversation != null) {
                        if (lastMessage != null) {
                            conversation.lastMsgType = lastMessage.getType();
                            conversation.text = lastMessage.getText();
                        } else {
                            conversation.lastMsgType = Message.Type.NOTIFICATION;
                            conversation.text = "";
                        }

                        db.updateConversation(conversation);
                        // Notify change
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                }

                // onSuccess fires only after the database changes and all change events are done.
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                String message = payload.getStringOrDefault("message", "");
                if (listener != null) {
                    listener.onError(new MilatroError(result, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
