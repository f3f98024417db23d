/*
 * Handles a generic status reply. The listener registered for requestId gets onSuccess when r is
 * 0. Otherwise it gets an error with r and the message, which defaults to the empty string. The
 * listener is only read here, not removed.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class StatusResponseHandler extends EventHandler {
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
            } else {
                if (statusListener != null) {
                    MilatroError error = new MilatroError(r, request.getStringOrDefault("message", ""));
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
