/*
 * Completes a chat-request accept or reject using the listeners stored for its requestId. Accepts
 * use a CallbackListener from client.callbacksByRequestId, and rejects use a StatusListener from
 * RequestRegistry. When the matching listener is absent, the stored ChatRequest for convId is
 * reported to the live-chat listener as handled on another device, either ACCEPTED or REJECTED.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

public final class ChatRequestResponseTask implements Runnable {

  public final MilatroPacket params;
  public final MilatroClient client;

  public ChatRequestResponseTask(MilatroPacket params, MilatroClient client) {
    this.params = params;
    this.client = client;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      int reqId = params.getInt("requestId");
      int r = params.getInt("r");
      boolean answer = params.optBoolean("answer");

      CallbackListener callback = client.callbacksByRequestId.get(reqId);
      StatusListener statusListener = RequestRegistry.statusListeners.get(reqId);
      if (r == 0) {
        // convId is read only on success, so a failure packet need not carry it.
        String convId = params.getString("convId");
        if (answer) {
          if (callback != null) {
            // An accept with a callback fetches the conversation from the server, and the callback
            // receives the result of that fetch rather than a plain success.
            client.getConversationFromServer(convId, callback);
          } else {
            ChatRequest chatRequest = client.chatRequestsById.get(convId);
            if (chatRequest != null && client.liveChatEventListener != null) {
              client.liveChatEventListener.onHandleOnAnotherDevice(chatRequest,
                  ChatRequest.State.ACCEPTED);
            }
          }
        } else {
          if (statusListener != null) {
            statusListener.onSuccess();
          } else {
            ChatRequest chatRequest = client.chatRequestsById.get(convId);
            if (chatRequest != null && client.liveChatEventListener != null) {
              client.liveChatEventListener.onHandleOnAnotherDevice(chatRequest,
                  ChatRequest.State.REJECTED);
            }
          }
        }
      } else {
        // On failure each listener that is present gets a MilatroError with r and the packet's
        // message, or empty text if there is none.
        if (callback != null) {
          callback.onError(new MilatroError(r, params.getStringOrDefault("message", "")));
        }
        if (statusListener != null) {
          statusListener.onError(
              new MilatroError(r, params.getStringOrDefault("message", "")));
        }
      }
    } catch (JSONException e) {
      // A JSONException from the reads is only printed.
      e.printStackTrace();
    }
  }
}
