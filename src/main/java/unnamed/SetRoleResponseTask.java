/*
 * Reports the result of a set-role request to the listener registered under requestId. An r of 0
 * means success; any other r becomes an error carrying r and the server message, or "Error" when
 * none is sent. No local state changes, and without a listener the response does nothing.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class SetRoleResponseTask implements Runnable {
    public final MilatroPacket request;

    public SetRoleResponseTask(MilatroPacket item) {
        this.request = item;
    }

    @Override
    public final void run() {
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
                    MilatroError error = new MilatroError(r, request.getStringOrDefault("message", "Error"));
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
