package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Takes a reply that carries one value, such as getTotalUnread's count or a call's existence
 * check: the value under key goes to the callback registered under the requestId, or the error
 * code when r is not 0.
 */
public final class ValueReplyTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;
    public final String key;

    public ValueReplyTask(MilatroPacket packet, MilatroClient client, String key) {
        this.packet = packet;
        this.client = client;
        this.key = key;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            // r and requestId are read before the callback is removed, so a reply missing either
            // leaves the callback registered.
            int r = packet.getInt("r");
            // remove makes each callback fire at most once; a repeated or unknown requestId
            // returns quietly.
            CallbackListener callback = client.callbacksByRequestId.remove(packet.getInt("requestId"));
            if (callback == null) {
                return;
            }
            if (r == 0) {
                // The raw value goes through untyped; for getTotalUnread the tests receive an
                // Integer such as 1.
                callback.onSuccess(packet.data.get(key));
            } else {
                callback.onError(new MilatroError(r, packet.getStringOrDefault("message", "Request failed")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
