/*
 * Reports the result of a custom message send to the status listener registered under the reply's
 * requestId: success for code 0, and otherwise an error with that code.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class SendCustomMessageHandler
        implements Runnable {

    public final MilatroPacket response;

    public SendCustomMessageHandler(MilatroPacket response) {
        this.response = response;
    }

    public final void run() {
        response.parseBody();

        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");

            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(r, "Failed to send a custom message."));
                }

                // Removed only after it has been called, so each listener is used once; a reply
                // with no registered listener changes nothing.
                RequestRegistry.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
