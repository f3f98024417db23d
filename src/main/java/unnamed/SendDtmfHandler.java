/*
 * Reports the result of a DTMF send to the status listener stored under the reply's requestId:
 * success on code 0, and otherwise an error carrying the code.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class SendDtmfHandler
        implements Runnable {

    public final MilatroPacket response;

    public SendDtmfHandler(MilatroPacket response) {
        this.response = response;
    }

    public final void run() {
        response.parseBody();

        try {
            int requestId = response.getInt("requestId");
            int r = response.getInt("r");

            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(r, "Failed to send a DTMF"));
                }

                // Dropping the entry after the callback means a repeated reply with the same
                // requestId finds no listener.
                RequestRegistry.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
