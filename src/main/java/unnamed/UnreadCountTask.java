package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Takes the reply to getTotalUnread: the number of conversations with unread messages goes to the
 * callback registered under the requestId.
 */
public final class UnreadCountTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public UnreadCountTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            int r = packet.getInt("r");
            CallbackListener listener = client.callbacksByRequestId.remove(packet.getInt("requestId"));
            if (listener == null) {
                return;
            }
            if (r == 0) {
                listener.onSuccess(packet.getInt("total"));
            } else {
                listener.onError(new MilatroError(r, packet.getStringOrDefault("message", "Failed to count unread conversations")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
