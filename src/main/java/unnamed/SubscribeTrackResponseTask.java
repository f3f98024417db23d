/*
 * Completes a subscribe request for a remote video track. The room is found by roomId. If the room
 * is missing, the listener gets error -1 and nothing else happens. The track is found under
 * serverTrackId in room.tracks and gets serverPcId as its accessToken. sessionToken is not
 * assigned here, so the new key is whatever token the track already holds. subscribe is then
 * called with the client context.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

/**
 * On a successful subscribe, the track is re-keyed from its server track id to its session token,
 * then subscribed.
 */
public final class SubscribeTrackResponseTask implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket request;

    public SubscribeTrackResponseTask(MilatroPacket item, MilatroClient client) {
        this.request = item;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parseBody();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");

            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                String serverTrackId = request.getString("serverTrackId");
                String serverPcId = request.getString("serverPcId");
                String roomId = request.getString("roomId");

                MilatroRoom room = client.roomsByName.get(roomId);
                if (room == null) {
                    if (statusListener != null) {
                        statusListener.onError(new MilatroError(-1, "The room is not found"));
                    }
                    return;
                }
                MilatroVideoTrack videoTrack = room.tracks.get(serverTrackId);
                if (videoTrack != null) {
                    // Removing before putting matters when sessionToken equals serverTrackId: the
                    // put then restores the entry instead of being undone by a later remove.
                    room.tracks.remove(serverTrackId);
                    videoTrack.accessToken = (serverPcId);
                    room.tracks.put(videoTrack.sessionToken, videoTrack);
                    videoTrack.subscribe(client.context);
                }

                // Success is reported even when no track matches; a missing room is an error.
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    // On failure, the server message is used, or a default subscribe-failure text
                    // when none is sent.
                    MilatroError error = new MilatroError(r, request.getStringOrDefault("message", "Failed to subscribe the video track"));
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
