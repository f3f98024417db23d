/*
 * Handles the server's reply to a call-info request. It reads the result code and request id, then
 * notifies the status listener registered under that id: code zero means success, and any other
 * code becomes an error carrying that code.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class CallInfoResultTask implements Runnable {
    public final MilatroPacket response;

    public CallInfoResultTask(MilatroPacket request) {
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
                listener.onError(new MilatroError(r, "Failed to send call info."));
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }
}
