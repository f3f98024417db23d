/*
 * Handles the reply to a user info update. It takes the status listener for the requestId out of
 * the registry and calls it with success for code 0, or with an error carrying the code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class UpdateUserInfoHandler
        extends EventHandler {

    @Override
    public final void handle(MilatroPacket pkt, MilatroClient client) {

        pkt.parseBody();
        try {
            // If reading r or requestId throws a JSONException, the exception is only printed and
            // the listener stays registered.
            int r = pkt.getInt("r");
            int requestId = pkt.getInt("requestId");

            // Like the send-custom-message and DTMF handlers, the listener is removed after use.
            StatusListener callbackListener = RequestRegistry.statusListeners.remove(requestId);
            if (callbackListener != null) {
                if (r == 0) {
                    callbackListener.onSuccess();
                } else {
                    callbackListener.onError(new MilatroError(r, "Failed to update user info."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
