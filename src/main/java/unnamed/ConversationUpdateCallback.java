/*
 * Takes a conversation fetched from the server and forwards it to the client's change listener as
 * an UPDATE change. With no listener set, the result is dropped.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationUpdateCallback extends CallbackListener {
    public final MilatroClient client;

    public ConversationUpdateCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object obj) {
        // The result object is cast to Conversation, so any other type throws ClassCastException.
        Conversation conv = (Conversation) obj;
        MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
        ChangeEventListener changeEventListener = client.changeEventListener;
        if (changeEventListener != null) {
            changeEventListener.onChangeEvent(change);
        }
    }
}
