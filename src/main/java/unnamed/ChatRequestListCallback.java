/*
 * Receives the result list of a chat-request query and hands each ChatRequest to the client's
 * live-chat listener: NORMAL requests go to onReceiveChatRequest and any other type goes to
 * onReceiveTransferChatRequest.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.List;

public final class ChatRequestListCallback extends CallbackListener {
    public final MilatroClient client;

    public ChatRequestListCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object result) {
        List dataList = (List) result;
        // The listener is read once before the loop; when it is null, the list is still walked but
        // nothing is delivered.
        LiveChatEventListener listener = this.client.liveChatEventListener;

        for (int i = 0; i < dataList.size(); ++i) {
            ChatRequest request = (ChatRequest) dataList.get(i);
            if (request.getRequestType() == ChatRequest.RequestType.NORMAL) {
                if (listener != null) {
                    listener.onReceiveChatRequest(request);
                }
            } else if (listener != null) {
                listener.onReceiveTransferChatRequest(request);
            }
        }

    }
}
