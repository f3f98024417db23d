/*
 * Handles the response that ends a live chat. The listener registered under requestId is told of
 * success, or gets an error carrying r and the server message. On success, the stored conversation
 * is marked ended, saved, and passed to the live chat listener together with the user who ended
 * it.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONException;

public final class LiveChatEndedTask implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket request;

    public LiveChatEndedTask(MilatroPacket item, MilatroClient client) {
        this.request = item;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parseBody();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                String convId = request.getString("convId");
                String endedBy = request.optString("endedby");

                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
                Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
                // A conversation that is not stored, or is already ended, produces no callback, so
                // a repeated end event causes no second notification.
                if (conversation != null && !conversation.isEnded()) {
                    conversation.ended = true;
                    chatDatabase.updateConversation(conversation);
                    User user;
                    // With a blank endedby, the current user is reported as the one who ended the
                    // chat. Otherwise the user with that id is read from the database.
                    if (AppUtils.isBlank(endedBy)) {
                        user = chatDatabase.getUser(client.getUserId());
                    } else {
                        user = chatDatabase.getUser(endedBy);
                    }
                    LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                    if (liveChatEventListener != null) {
                        liveChatEventListener.onConversationEnded(conversation, user);
                    }
                }
            } else {
                if (statusListener != null) {
                    // Here the error text defaults to the empty string.
                    statusListener.onError(new MilatroError(r, request.getStringOrDefault("message", "")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
