/*
 * Reports the result of a request to the StatusListener registered under its requestId in
 * RequestRegistry. r 0 is success, and anything else is an error carrying r and the packet's
 * message.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class StatusResponseTask implements Runnable {

  public final MilatroPacket params;

  public StatusResponseTask(MilatroPacket packet) {
    params = packet;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      int r = params.getInt("r");
      int reqId = params.getInt("requestId");
      // If no listener is registered for this requestId, the result is dropped.
      StatusListener listener = RequestRegistry.statusListeners.get(reqId);
      if (r == 0) {
        if (listener != null) {
          listener.onSuccess();
        }
      } else {
        // A failure packet with no message is reported with an empty one.
        String message = params.getStringOrDefault("message", "");
        if (listener != null) {
          listener.onError(new MilatroError(r, message));
        }
      }
    } catch (JSONException e) {
      // A JSONException while reading is only printed.
      e.printStackTrace();
    }
  }
}
