/*
 * Callback for a conversation load. It raises an UPDATE change event on the change listener only
 * when the loaded conversation's last message is the message given at construction, so changes to
 * any other message produce no event. The message's id must be non-null, since equals is called on
 * it.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class LastMessageChangeCallback extends CallbackListener {
    public final Message message;
    public final ChangeEventListener listener;

    public LastMessageChangeCallback(Message message, ChangeEventListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object object) {
        Conversation conversation = (Conversation)object;
        if (this.message.getId().equals(conversation.getLastMsgId())) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            if (this.listener != null) {
                this.listener.onChangeEvent(change);
            }
        }

    }
}
