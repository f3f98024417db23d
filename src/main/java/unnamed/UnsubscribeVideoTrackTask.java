/*
 * Reports the result of a video-track unsubscribe request to the StatusListener stored under its
 * requestId: r 0 is success, and any other r is an error.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class UnsubscribeVideoTrackTask implements Runnable {

  public final MilatroPacket params;

  public UnsubscribeVideoTrackTask(MilatroPacket packet) {
    params = packet;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      int r = params.getInt("r");
      int reqId = params.getInt("requestId");
      StatusListener listener = RequestRegistry.statusListeners.get(reqId);
      if (r == 0) {
        if (listener != null) {
          listener.onSuccess();
        }
      } else {
        if (listener != null) {
          // A failure without a message gets a fixed unsubscribe text rather than empty text, and
          // the message is read only when a listener exists.
          String message = params.getStringOrDefault("message", "Failed to unsubscribe the video track");
          listener.onError(new MilatroError(r, message));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
