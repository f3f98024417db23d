/*
 * Finishes a conversation update request by telling the StatusListener stored for its requestId.
 * On success it also writes the Conversation stored under that requestId in
 * RequestRegistry.conversations to the local ChatDatabase, then emits an UPDATE change.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class ConversationUpdateTask implements Runnable {

  public final MilatroPacket params;
  public final MilatroClient client;

  public ConversationUpdateTask(MilatroPacket packet, MilatroClient client) {
    params = packet;
    this.client = client;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      int r = params.getInt("r");
      int reqId = params.getInt("requestId");
      StatusListener listener = RequestRegistry.statusListeners.get(reqId);
      if (r == 0) {
        // The listener hears of success before the database write and the change event run.
        if (listener != null) {
          listener.onSuccess();
        }
        // The conversation is looked up by the same requestId as the listener; no conversation
        // data is read from the reply itself.
        Conversation conversation = RequestRegistry.conversations.get(reqId);
        ChatDatabase.getInstance(client.context).updateConversation(conversation);
        ChangeEventListener changeEventListener = client.changeEventListener;
        if (changeEventListener != null) {
          MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
          changeEventListener.onChangeEvent(change);
        }
      } else {
        // On failure the database and change listener are left untouched, and only the status
        // listener gets an error with r.
        if (listener != null) {
          listener.onError(new MilatroError(r, "Failed to update the conversation."));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
