/*
 * Handles the server's reply to a conversation delete request. When the result code r is 0, it
 * removes the conversation, its messages and its participant rows from the local chat database. It
 * then emits a DELETE change event and reports success to the status listener registered under the
 * reply's requestId. For any other code the local data is left untouched, and the listener gets an
 * error carrying that code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class DeleteConversationHandler
        implements Runnable {

    public final MilatroPacket response;
    public final MilatroClient client;

    public DeleteConversationHandler(MilatroPacket response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    public final void run() {
        response.parseBody();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");

            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                String convId = response.getString("convId");
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                // Read before the rows are deleted, so the DELETE change event below can still
                // carry the conversation's data.
                Conversation conversation = db.getConversation(convId, client.getUserId());
                db.writeDb.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{
                        convId, client.getUserId()
                });
                db.writeDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{
                        convId, client.getUserId()
                });
                // Participant rows are matched by conversation id alone, while the two deletes
                // above are also limited to the current user.
                db.writeDb.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{
                        convId
                });
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                }

                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, "Failed to delete the conversation"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
