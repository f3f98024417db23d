/*
 * Runs when a call-ended packet arrives: it parses the body and finds the call by its string id in
 * the client's map. It then sets status 487 and the ENDED signaling state, notifies any listener
 * with the NORMAL cause, and frees the call's resources.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

/**
 * Ends the call named in a call-ended notice; unknown call ids are ignored.
 */
public final class CallEndedTask implements Runnable {

  public final MilatroPacket response;
  public final MilatroClient client;

  public CallEndedTask(MilatroPacket response, MilatroClient client) {
    this.response = response;
    this.client = client;
  }

  @Override
  public final void run() {
    response.parseBody();
    try {
      // The roomId value is discarded; this read has no effect other than any exception it raises.
      response.getString("roomId");
      String callId = response.getString("callId");
      MilatroCall2 milatroCall = client.call2sByStringId.get(callId);
      if (milatroCall == null) {
        return;
      }
      milatroCall.callStatus = 487;
      milatroCall.signalingState = MilatroCall2.SignalingState.ENDED;
      if (milatroCall.callListener != null) {
        milatroCall.callListener.onSignalingStateChange(milatroCall, MilatroCall2.SignalingState.ENDED,
          MilatroCall2.EndCallCause.NORMAL.getValue(), -1,
          "");
      }
      // Resources are released only after the listener has run, so the listener still sees the
      // call in its ended state.
      milatroCall.releaseResources();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
