/*
 * Passes a request result to the StatusListener stored for its requestId: r 0 calls onSuccess, and
 * any nonzero r calls onError with a MilatroError built from r and the message.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class StatusTask implements Runnable {

  public final MilatroPacket params;

  public StatusTask(MilatroPacket packet) {
    params = packet;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      int r = params.getInt("r");
      int reqId = params.getInt("requestId");
      // If no listener was registered for this requestId, nothing is reported.
      StatusListener listener = RequestRegistry.statusListeners.get(reqId);
      if (r == 0) {
        if (listener != null) {
          listener.onSuccess();
        }
      } else {
        // A failure without a message field is reported with an empty one.
        String message = params.getStringOrDefault("message", "");
        if (listener != null) {
          listener.onError(new MilatroError(r, message));
        }
      }
    } catch (JSONException e) {
      // Read errors are only printed.
      e.printStackTrace();
    }
  }
}
