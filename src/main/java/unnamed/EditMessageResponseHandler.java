/*
 * The status listener for the reply's requestId is removed from RequestRegistry whatever the
 * result, so it fires at most once per request. r == 0 counts as success; any other value reaches
 * onError with the server's "message" text, or "" when it is absent. On success the pending
 * message is also taken out of messagesByRequestId, so a repeated reply for the same id finds
 * nothing to update.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

/**
 * Handles the server reply to an edited message: it signals the status listener, then stamps, stores
 * and announces the message.
 */
public final class EditMessageResponseHandler extends EventHandler {

    @Override
    public final void handle(MilatroPacket packet, MilatroClient client) {
        packet.parseBody();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.remove(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }

                Message message = client.messagesByRequestId.remove(requestId);
                if (message != null) {
                    // updateAt takes the local clock at the moment the reply is handled.
                    message.updateAt = System.currentTimeMillis();
                    ChatDatabase.getInstance(client.context).updateMessage(message);

                    ChangeEventListener changeEventListener = client.changeEventListener;
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(change);
                    }

                    String convId = message.getConversationId();
                    // The conversation fetch follows the database write and change event, and the
                    // edited message and the same change listener are handed to its callback.
                    client.getConversationFromServer(convId, new LastMessageChangeCallback(message, changeEventListener));
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, packet.getStringOrDefault("message", "")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
