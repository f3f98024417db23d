/*
 * Applies a server notice that messages of a conversation were deleted. For each id it loads the
 * stored message and emits a DELETE change, then deletes all the ids from ChatDatabase and
 * refreshes the conversation from the server.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessagesDeletedHandler extends EventHandler {

  @Override
  public final void handle(MilatroPacket params, MilatroClient client) {
    params.parseBody();

    try {
      String convId = params.getString("convId");
      JSONArray jsonArray = (JSONArray) params.get("msgIds");
      // A missing or empty msgIds array does nothing, not even the conversation refresh.
      if (jsonArray != null && jsonArray.length() > 0) {
        String[] msgIds = new String[jsonArray.length()];

        ChangeEventListener listener = client.changeEventListener;
        for (int i = 0; i < jsonArray.length(); i++) {
          String msgId = jsonArray.getString(i);
          msgIds[i] = msgId;

          // Messages are read before the batch delete below, so each DELETE change can carry the
          // stored message. Ids not found locally get no event but are still passed to the delete.
          Message message = ChatDatabase.getInstance(client.context).getMessage(convId, msgId,
              client.getUserId(), false);
          if (message != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
            if (listener != null) {
              listener.onChangeEvent(change);
            }
          }
        }

        ChatDatabase.getInstance(client.context).deleteMessages(convId, client.getUserId(), msgIds);
        client.getConversationFromServer(convId, new ConversationUpdateCallback(client));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
