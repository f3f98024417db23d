/*
 * Builds ChatRequest objects from a chat-request list packet and delivers them to one receiver.
 * The receiver is the callback removed from client.callbacksByRequestId under the packet's
 * requestId, where a missing requestId looks up 0. If no callback is found, a new
 * ChatRequestListCallback is used. A non-zero r goes to onError. Otherwise every entry is stored
 * in client.chatRequestsById and then the whole list goes to onSuccess.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a list of chat requests: the reply to getChatRequests goes to its callback; a list that the
 * server pushes (a new or transferred chat for this agent) goes to the live chat listener through
 * ChatRequestListCallback. Each request is kept by conversation id.
 */
public final class ChatRequestListTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public ChatRequestListTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            int r = packet.getInt("r");
            // remove, not get, so a registered callback is consumed by its first reply; a later
            // reply with the same id falls through to ChatRequestListCallback.
            CallbackListener callback = client.callbacksByRequestId.remove(packet.getIntOrDefault("requestId", 0));
            if (callback == null) {
                callback = new ChatRequestListCallback(client);
            }
            if (r != 0) {
                callback.onError(new MilatroError(r, packet.getStringOrDefault("message", "Failed to load chat requests")));
                return;
            }
            List<ChatRequest> requests = new ArrayList<>();
            JSONArray list = packet.optJsonArray("requests");
            // A missing requests array still reaches onSuccess, with an empty list; convId is
            // required (getString throws), the other fields take optString/optInt defaults.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                ChatRequest request = new ChatRequest();
                request.convId = item.getString("convId");
                request.customerId = item.optString("customerId");
                request.name = item.optString("customerName");
                request.userId = client.getUserId();
                request.channelType = ChatRequest.ChannelType.getType(item.optInt("channelType"));
                request.requestType = ChatRequest.RequestType.getType(item.optInt("requestType"));
                // An entry whose convId is already stored replaces the earlier request in the
                // client map.
                client.chatRequestsById.put(request.convId, request);
                requests.add(request);
            }
            callback.onSuccess(requests);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
