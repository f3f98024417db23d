package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Takes the reply to a call's existence check: whether the server still has the call goes to the
 * callback registered under the requestId.
 */
public final class CheckExistCallTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public CheckExistCallTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            int r = packet.getInt("r");
            CallbackListener callback = client.callbacksByRequestId.remove(packet.getInt("requestId"));
            if (callback == null) {
                return;
            }
            if (r == 0) {
                callback.onSuccess(packet.getBoolean("exist"));
            } else {
                callback.onError(new MilatroError(r, packet.getStringOrDefault("message", "Failed to check the call")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
