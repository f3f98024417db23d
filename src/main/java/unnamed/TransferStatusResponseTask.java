/*
 * Completes a transfer status request. The listener under the reply's requestId gets onSuccess for
 * r 0, or onError with r as the code and the reply's message text, which defaults to empty. A
 * missing listener is skipped.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class TransferStatusResponseTask implements Runnable {

  public final MilatroPacket response;

  public TransferStatusResponseTask(MilatroPacket response) {
    this.response = response;
  }

  @Override
  public final void run() {
    response.parseBody();
    try {
      int r = response.getInt("r");
      int requestId = response.getInt("requestId");
      // The listener stays in the registry after it has been notified.
      StatusListener listener = RequestRegistry.statusListeners.get(requestId);
      if (r == 0) {
        if (listener != null) {
          listener.onSuccess();
        }
      } else {
        if (listener != null) {
          listener.onError(new MilatroError(r, response.getStringOrDefault("message", "")));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
