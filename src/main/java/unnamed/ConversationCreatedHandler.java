/*
 * Completes a conversation-creation request. The result code r decides what the listener
 * registered under requestId in RequestRegistry receives: success, or an error built from r and
 * the server message. On success (r == 0), the new conversation is also fetched from the server
 * and reported as an update through ConversationUpdateCallback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class ConversationCreatedHandler extends EventHandler {

    @Override
    public final void handle(MilatroPacket request, MilatroClient client) {
        request.parseBody();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);

            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                String convId = request.getString("convId");
                client.getConversationFromServer(convId, new ConversationUpdateCallback(client));
            } else {
                if (statusListener != null) {
                    // The error text falls back to "Error" when the packet has no message.
                    MilatroError error = new MilatroError(r, request.getStringOrDefault("message", "Error"));
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
