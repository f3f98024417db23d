/*
 * Reports the outcome of a send-message request to the status listener registered under the
 * reply's request id. Result code zero calls onSuccess. Any other code calls onError with that
 * code and the reply's message text, or a default send-failure text when the reply has none.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class MessageResultTask implements Runnable {
    public final MilatroPacket response;

    public MessageResultTask(MilatroPacket request) {
        this.response = request;
    }

    @Override
    public final void run() {
        this.response.parseBody();

        try {
            int r = this.response.getInt("r");
            int requestId = this.response.getInt("requestId");
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                statusListener.onError(new MilatroError(r, this.response.getStringOrDefault("message", "Failed to send message")));
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }
}
