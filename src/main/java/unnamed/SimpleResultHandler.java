/*
 * Generic reply handler that looks up the status listener for the reply's requestId. It calls
 * onSuccess for code 0, or onError with the code and the reply's message text, falling back to
 * "Error" when the reply has none. A missing listener makes the reply a no-op.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class SimpleResultHandler
        implements Runnable {

    public final MilatroPacket response;

    public SimpleResultHandler(MilatroPacket response) {
        this.response = response;
    }

    public final void run() {
        response.parseBody();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, response.getStringOrDefault("message", "Error")));
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
