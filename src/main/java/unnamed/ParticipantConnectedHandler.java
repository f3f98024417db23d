/*
 * Handles a notice that a participant joined a room. It builds a RemoteParticipant from the user
 * id, stores it in the room's remoteParticipants map and tells the room's listener. A notice for a
 * room this client does not hold in roomsByName is ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantConnectedHandler
        implements Runnable {

    public final MilatroPacket response;
    public final MilatroClient client;

    public ParticipantConnectedHandler(MilatroPacket response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    public final void run() {
        response.parseBody();

        try {
            String roomId = response.getString("roomId");
            JSONObject user = (JSONObject) response.get("user");
            String userId = user.getString("userId");

            RemoteParticipant participant = new RemoteParticipant(userId);
            MilatroRoom room = client.roomsByName.get(roomId);
            if (room != null) {
                // Keyed by user id, so a repeated notice for the same user replaces the earlier
                // participant object.
                room.remoteParticipants.put(userId, participant);
                MilatroRoomListener listener = room.listener;
                if (listener != null) {
                    listener.onParticipantConnected(room, participant);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
