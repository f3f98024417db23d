/*
 * Handles a generic server reply by looking up the status listener stored under the reply's
 * request id. It calls onSuccess for result code zero, and onError otherwise with the reply's
 * message field, or "Error" when that field is absent.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class GenericResultTask implements Runnable {
    public final MilatroPacket response;

    public GenericResultTask(MilatroPacket request) {
        this.response = request;
    }

    @Override
    public final void run() {
        this.response.parseBody();

        try {
            int r = this.response.getInt("r");
            int requestId = this.response.getInt("requestId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, this.response.getStringOrDefault("message", "Error")));
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }
}
