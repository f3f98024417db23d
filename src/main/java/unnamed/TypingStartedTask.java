/*
 * Turns a typing-started packet into a typing callback. It reads the conversation and user ids,
 * builds a User carrying the display name when one is given, fetches the conversation from the
 * server, and passes both to the client's typing listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONException;

public final class TypingStartedTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public TypingStartedTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public final void run() {
        packet.parseBody();
        try {
            String convId = packet.getString("convId");
            String userId = packet.getString("userId");
            String displayName = packet.optString("displayName");
            final User user = new User(userId);
            // A blank or missing display name leaves the User with only its id.
            if (!AppUtils.isBlank(displayName)) {
                user.setName(displayName);
            }

            client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    // Nothing is reported when the fetch yields null or no typing listener is set.
                    // The listener is read at callback time, so one set after the packet arrived
                    // is still used.
                    if (conversation != null) {
                        UserTypingEventListener typingListener = client.userTypingListener;
                        if (typingListener != null) {
                            typingListener.onTyping(conversation, user);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
