/*
 * Handles the reply to a message report, and does nothing when no status listener is registered
 * under the requestId. On r 0 it reports success. If a message is pending under the same request
 * id, it also writes status code 2 at that message's sequence, fetches the conversation from the
 * server to emit an UPDATE change event, and drops the pending entry. Any other r reports error -1
 * whatever the code was.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

public final class MessageReportTask implements Runnable {

  public final MilatroPacket response;
  public final MilatroClient client;

  public MessageReportTask(MilatroPacket response, MilatroClient client) {
    this.response = response;
    this.client = client;
  }

  @Override
  public final void run() {
    response.parseBody();
    try {
      int r = response.getInt("r");
      int requestId = response.getInt("requestId");
      StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
      if (statusListener != null) {
        if (r == 0) {
          statusListener.onSuccess();
          Message message = client.messagesByRequestId.get(requestId);
          if (message != null) {
            ChatDatabase.getInstance(client.context)
              .updateMessageStatus(2, message.getSequence(),
                message.getConversationId(), client.getUserId(), message.getMsgType().getValue());
            // The change event is sent only from onSuccess, so a fetch that does not succeed emits
            // nothing.
            client.getConversationFromServer(message.getConversationId(),
              new CallbackListener<Conversation>() {
                @Override
                public final void onSuccess(Conversation conv) {
                  if (client.changeEventListener != null) {
                    client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                  }
                }
              });
            // Only the pending message entry is removed here; the status listener stays
            // registered.
            client.messagesByRequestId.remove(requestId);
          }
        } else {
          statusListener.onError(new MilatroError(-1, "Failed to send a message report."));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
