/*
 * Forwards a topic message to the client's connection listener, passing the userId from the
 * packet's "message" object, or "" when it has none, together with the whole packet data. With no
 * listener set, the body is still parsed but nothing else happens. A missing "message" object
 * prints a JSONException and skips the callback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicMessageRunnable implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public TopicMessageRunnable(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public final void run() {
        packet.parseBody();
        MilatroConnectionListener connectionListener = client.connectionListener;
        if (connectionListener != null) {
            JSONObject data = packet.data;
            try {
                JSONObject meta = data.getJSONObject("message");
                String publisherId = meta.optString("userId", "");
                connectionListener.onTopicMessage(publisherId, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
