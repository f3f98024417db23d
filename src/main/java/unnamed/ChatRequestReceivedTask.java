/*
 * Turns an incoming chat-request packet into a ChatRequest, stores it in client.chatRequestsById
 * under its convId, and hands it to the live-chat listener if one is set. ChatRequestResponseTask
 * later looks requests up in that map by convId.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;

public final class ChatRequestReceivedTask implements Runnable {

  public final MilatroPacket params;
  public final MilatroClient client;

  public ChatRequestReceivedTask(MilatroPacket params, MilatroClient client) {
    this.params = params;
    this.client = client;
  }

  @Override
  public final void run() {
    params.parseBody();

    String convId = params.optString("convId");
    String customerId = params.optString("customerId");
    String customerName = params.optString("customerName");
    ChatRequest.ChannelType type = ChatRequest.ChannelType.getType(
        params.optIntValue("channelType"));

    ChatRequest chatRequest = new ChatRequest();
    chatRequest.convId = convId;
    chatRequest.customerId = customerId;
    chatRequest.userId = client.getUserId();
    chatRequest.name = customerName;
    chatRequest.channelType = type;
    // A second request with the same convId replaces the first in the map.
    client.chatRequestsById.put(convId, chatRequest);
    if (client.liveChatEventListener != null) {
      client.liveChatEventListener.onReceiveChatRequest(chatRequest);
    }
  }
}
