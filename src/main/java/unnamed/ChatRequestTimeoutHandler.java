/*
 * Handles a queue-timeout event for a chat request by fetching its conversation from the server by
 * convId; ConversationTimeoutCallback then tells the live-chat listener.
 */
package unnamed;

import com.milatro.MilatroClient;

import org.json.JSONException;

public final class ChatRequestTimeoutHandler extends EventHandler {

  @Override
  public final void handle(MilatroPacket params, MilatroClient client) {
    params.parseBody();

    try {
      String convId = params.getString("convId");

      client.getConversationFromServer(convId, new ConversationTimeoutCallback(client));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
