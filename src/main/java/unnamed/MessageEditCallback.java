/*
 * Receives the conversation fetched again after a message edit. It reports an UPDATE only when the
 * edited message is the conversation's last message. Other edits produce no conversation change.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class MessageEditCallback extends CallbackListener {

    public final Message message;
    public final ChangeEventListener listener;

    public MessageEditCallback(Message message, ChangeEventListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object obj) {
        Conversation conversation = (Conversation) obj;
        // equals is called on the message id, so the message must carry a server id.
        if (message.getId().equals(conversation.getLastMsgId())) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            if (listener != null) {
                listener.onChangeEvent(change);
            }
        }
    }
}
