/*
 * Receives the conversation fetched after a chat-request timeout and passes it to the client's
 * live-chat listener as timed out in the queue.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationTimeoutCallback extends CallbackListener {

  public final MilatroClient client;

  public ConversationTimeoutCallback(MilatroClient client) {
    this.client = client;
  }

  @Override
  public final void onSuccess(Object object) {
    Conversation conversation = (Conversation) object;
    // A null result leaves nothing to report.
    if (conversation == null) return;
    if (client.liveChatEventListener != null) {
      client.liveChatEventListener.onTimeoutInQueue(conversation);
    }
  }
}
