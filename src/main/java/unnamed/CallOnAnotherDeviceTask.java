/*
 * Applies a packet saying a call was handled on another device to the local call with that id.
 * CALL_STATE and CALL_END act on a MilatroCall from client.callsByStringId, and CALL2_STATE and
 * CALL2_END act on a MilatroCall2 from client.call2sByStringId; both maps are keyed by the callId
 * inside data. Each branch stores a status code and signaling state on the call and notifies its
 * listener, and for final outcomes it frees the call. Other types, and ids with no local call, are
 * ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallOnAnotherDeviceTask implements Runnable {

  public final MilatroPacket params;
  public final MilatroClient client;

  public CallOnAnotherDeviceTask(MilatroPacket params, MilatroClient client) {
    this.params = params;
    this.client = client;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      String type = params.getString("type");

      // The type strings are compared exactly, so a type in another letter case falls through both
      // branches and the packet is ignored.
      if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
        JSONObject data = (JSONObject) params.get("data");
        String id = data.getString("callId");

        // An id not in the map leaves nothing to update, so the packet is dropped.
        MilatroCall call = client.callsByStringId.get(id);
        if (call != null) {
          MilatroCall.MilatroCallListener callListener = call.callListener;
          // CALL_END carries no code, so the call is given status 487 and the ENDED state.
          if (type.equals("CALL_END")) {
            MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
            // The flag and state are set before the listener runs, so the listener already sees
            // the call in its new state.
            call.answeredElsewhere = true;
            call.signalingState = state;
            call.callStatus = 487;
            if (callListener != null) {
              callListener.onHandledOnAnotherDevice(call, state, "This call is ended from another device.");
            }
            // cleanUp runs after the listener is notified. CALL_END and code 486 pass true, and
            // code 200 passes false.
            call.cleanUp(true);
          } else if (type.equals("CALL_STATE")) {
            int code = data.getInt("code");
            // Every code is stored, even one with no branch below. For example, code 100 would set
            // callStatus to 100 but change no state and call no listener.
            call.callStatus = code;
            if (code == 486) {
              MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
              call.answeredElsewhere = true;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is rejected from another device.");
              }
              call.cleanUp(true);
            } else if (code == 200) {
              MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
              call.answeredElsewhere = true;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is answered from another device.");
              }
              call.cleanUp(false);
            } else if (code == 183) {
              MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
              }
            } else if (code == 180) {
              MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
              }
            }
          }
        }
      } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
        JSONObject data = (JSONObject) params.get("data");
        String id = data.getString("callId");

        MilatroCall2 call = client.call2sByStringId.get(id);
        if (call != null) {
          MilatroCall2.MilatroCallListener callListener = call.callListener;
          if (type.equals("CALL2_END")) {
            MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
            call.handledOnAnotherDevice = true;
            call.signalingState = state;
            call.callStatus = 487;
            if (callListener != null) {
              callListener.onHandledOnAnotherDevice(call, state, "This call is ended from another device.");
            }
            call.releaseResources();
          } else if (type.equals("CALL2_STATE")) {
            int code = data.getInt("code");
            call.callStatus = code;
            if (code == 486) {
              MilatroCall2.SignalingState state = MilatroCall2.SignalingState.BUSY;
              call.handledOnAnotherDevice = true;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is rejected from another device.");
              }
              call.releaseResources();
            } else if (code == 200) {
              MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ANSWERED;
              call.handledOnAnotherDevice = true;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is answered from another device.");
              }
              // Here an answered call is released just like an ended or rejected one, whereas the
              // MilatroCall path passes false to cleanUp for code 200.
              call.releaseResources();
            } else if (code == 183) {
              MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
              }
            } else if (code == 180) {
              MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
              call.signalingState = state;
              if (callListener != null) {
                callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
              }
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
