/*
 * Processes the server's answer to a call-start request, finding the local call through the
 * numeric request id in client.call2sByNumericId. On success it either ends the new server call at
 * once, when the local call already has status 487, or it stores the call id and room token, joins
 * the video room, indexes the call by its string id and reports CALLING. On failure it passes r
 * and the message to both the status and call listeners. The numeric-id entry is removed once the
 * answer is handled.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;

import org.json.JSONException;

public final class CallStartResponseTask implements Runnable {

    public final MilatroPacket payload;

    public final MilatroClient client;

    public CallStartResponseTask(MilatroPacket payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        try {
            payload.parseBody();

            int payloadRequestId = payload.getInt("r");
            int originRequestId = payload.getInt("requestId");

            MilatroCall2 call2 = client.call2sByNumericId.get(originRequestId);
            // Unknown request ids are ignored, and this return also skips the removal at the end.
            if (call2 == null) {
                return;
            }

            StatusListener statusListener = RequestRegistry.statusListeners.get(originRequestId);
            MilatroCall2.MilatroCallListener callListener = call2.callListener;

            if (payloadRequestId == 0) {
                String callId = payload.getString("callId");
                if (call2.getCallStatus() == 487) {
                    int emptyCallRequestId;

                    // The increment and the read happen under one lock, so concurrent tasks never
                    // get the same request id.
                    synchronized (RequestRegistry.lock) {
                        RequestRegistry.lastRequestId++;
                        emptyCallRequestId = RequestRegistry.lastRequestId;
                    }

                    MilatroPacket endCallPayload = new MilatroPacket(EventType.VIDEO_ROOM_END_CALL);
                    endCallPayload.put("requestId", emptyCallRequestId);
                    endCallPayload.put("callId", callId);

                    RequestDispatcher messageHandler = client.messageHandler;
                    if (messageHandler != null) {
                        messageHandler.enqueue(endCallPayload);
                    }
                    return;
                }

                String roomId = payload.getString("roomId");
                String roomToken = payload.getString("roomToken");

                call2.callId = callId;
                call2.extraInfo = roomToken;
                call2.startExistCheck();

                MilatroVideo.joinCallRoom(client, call2);

                // From here the call can be found by its server callId; its numeric-id entry is
                // dropped below.
                client.call2sByStringId.put(callId, call2);

                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                if (callListener != null) {
                    callListener.onSignalingStateChange(call2, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                }
            } else {
                if (statusListener != null) {
                    // The error code is the non-zero r, and a missing message becomes an empty
                    // string.
                    statusListener.onError(new MilatroError(payloadRequestId, payload.getStringOrDefault("message", "")));
                }
                if (callListener != null) {
                    callListener.onError(call2, payloadRequestId, payload.getStringOrDefault("message", ""));
                }
            }

            client.call2sByNumericId.remove(originRequestId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
