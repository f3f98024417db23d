/*
 * Delivers the server's result for a call-answer request to the StatusListener registered under
 * its requestId: r 0 reports success, r 1 and r 2 report a MilatroError carrying r, and any other
 * r calls nothing.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class CallAnswerResultTask implements Runnable {

  public final MilatroPacket params;

  public CallAnswerResultTask(MilatroPacket packet) {
    params = packet;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      int r = params.getInt("r");
      int reqId = params.getInt("requestId");
      StatusListener listener = RequestRegistry.statusListeners.get(reqId);
      // If no listener is registered for this requestId, the result is dropped.
      if (listener != null) {
        if (r == 0) {
          listener.onSuccess();
        } else if (r == 1) {
          listener.onError(new MilatroError(r, "The call is not existence"));
        } else if (r == 2) {
          listener.onError(new MilatroError(r, "The call answered on another device"));
        }
      }
    } catch (JSONException e) {
      // A JSONException while reading is only printed.
      e.printStackTrace();
    }
  }
}
