/*
 * Reports that a user stopped typing. It builds a User from the packet's userId, naming it with
 * displayName only when that is not blank, then fetches the conversation by convId from the
 * server. The typing listener is called only when the fetch succeeds with a non-null conversation.
 * That listener is read at callback time, not when the task starts. If reading convId or userId
 * throws a JSONException, it is printed and no fetch is made.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONException;

public final class TypingEndedTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public TypingEndedTask(MilatroPacket packet, MilatroClient client) {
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
            User user = new User(userId);
            if (!AppUtils.isBlank(displayName)) {
                user.setName(displayName);
            }

            client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    if (conversation == null) {
                        return;
                    }
                    UserTypingEventListener listener = client.userTypingListener;
                    if (listener != null) {
                        listener.onEndTyping(conversation, user);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
