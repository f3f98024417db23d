/*
 * Handles the reply to a block request: parses the body, reads result code r and requestId, and
 * reports to the StatusListener registered in RequestRegistry under that requestId, with success
 * when r is 0 and a MilatroError carrying r otherwise.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class BlockResponseHandler extends EventHandler {

    public BlockResponseHandler() {
    }

    @Override
    public final void handle(MilatroPacket payload, MilatroClient client) {
        payload.parseBody();
        try {
            int r = payload.getInt("r");
            int requestId = payload.getInt("requestId");
            // When no listener is registered for this requestId, the result is dropped silently.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Fail to block"));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }
}
