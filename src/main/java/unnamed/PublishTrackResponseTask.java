/*
 * Completes a pending track publish. Both the track in client.videoTracksById and the listener in
 * RequestRegistry.statusListeners are removed under the reply's requestId before r is checked, so
 * neither stays behind after a failure. The track's ids are filled from the reply before publish
 * runs with the client's context, and onSuccess follows publish.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

/**
 * Takes the reply to MilatroRoom.publish: the track, found by the request id, gets its server
 * track and peer connection ids and starts sending its media; the caller's listener hears the
 * result.
 */
public final class PublishTrackResponseTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public PublishTrackResponseTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            int requestId = packet.getInt("requestId");
            int r = packet.getInt("r");
            MilatroVideoTrack track = client.videoTracksById.remove(requestId);
            StatusListener listener = RequestRegistry.statusListeners.remove(requestId);
            // A track that is no longer pending is also reported as an error, with the server's r,
            // which can then be 0.
            if (r != 0 || track == null) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, packet.getStringOrDefault("message", "Can not publish the track")));
                }
                return;
            }
            track.trackId = packet.getString("serverTrackId");
            track.accessToken = packet.getString("serverPcId");
            track.roomId = packet.getString("roomId");
            track.userId = client.getUserId();
            track.publish(client.context);
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
