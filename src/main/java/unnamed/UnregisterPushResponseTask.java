/*
 * Reports the reply to an unregister request to the StatusListener registered under its requestId:
 * success when r is 0, otherwise a MilatroError with r and the reply's message, or Error when the
 * message is absent.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class UnregisterPushResponseTask implements Runnable {
    public final MilatroPacket payload;

    public UnregisterPushResponseTask(MilatroPacket payload) {
       this.payload = payload;
    }

    @Override
    public final void run() {
        this.payload.parseBody();
        try {
            int r = this.payload.getInt("r");
            int requestId = this.payload.getInt("requestId");
            // When no listener is registered for this requestId, the reply is dropped without
            // notice.
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                statusListener.onError(new MilatroError(r, this.payload.getStringOrDefault("message", "Error")));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

    }
}
