package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Handles the reply to a call stop: r 0 completes the pending status request; r 1 or 2 is reported to
 * the call's listener as error -r with a fixed message; other codes are ignored.
 */
public final class CallStopResponseTask implements Runnable {

  public final MilatroPacket response;
  public final MilatroClient client;

  public CallStopResponseTask(MilatroPacket response, MilatroClient client) {
    this.response = response;
    this.client = client;
  }

  @Override
  public final void run() {
    response.parseBody();
    try {
      // callId is read for every reply, so a reply without it fails here, even with r 0.
      int r = response.getInt("r");
      String callId = response.getString("callId");
      if (r == 0) {
        StatusListener statusListener;
        // requestId is read only on success; the listener stays in the registry after being told.
        int requestId = response.getInt("requestId");
        statusListener = RequestRegistry.statusListeners.get(requestId);
        if (statusListener != null) {
          statusListener.onSuccess();
        }
      } else if (r == 2 || r == 1) {
        MilatroCall milatroCall = client.callsByStringId.get(callId);
        if (milatroCall != null) {
          String message = "";
          if (r == 1) {
            message = "This call does not exist on Milatro server.";
          } else if (r == 2) {
            message = "This call is answered from another device.";
          }
          if (milatroCall.callListener != null) {
            // The code is the negated r: r 1 gives -1, r 2 gives -2.
            milatroCall.callListener.onError(milatroCall, -r, message);
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
