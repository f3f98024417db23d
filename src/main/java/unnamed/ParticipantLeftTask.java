/*
 * Applies a server notice that a participant left a video room. It finds the room by roomId among
 * the client's rooms, removes the departing user from the room's remote participants and tells the
 * room listener. When the reason is ROOM_DELETED, the listener is also told that the room itself
 * disconnected.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantLeftTask implements Runnable {
    public final MilatroPacket response;
    public final MilatroClient client;

    public ParticipantLeftTask(MilatroPacket request, MilatroClient client) {
        this.response = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.response.parseBody();

        try {
            // roomId is required and throws if absent, while reason is optional. A room the client
            // does not hold ends the task with no effect.
            String roomId = this.response.getString("roomId");
            String reason = this.response.optString("reason");
            MilatroRoom room = this.client.roomsByName.get(roomId);
            if (room != null) {
                MilatroRoomListener roomListener = room.listener;
                JSONObject userObj = (JSONObject)this.response.get("user");
                String uid = userObj.getString("userId");
                // The participant callback fires only if the user was still in the map, so a
                // repeated notice for the same user is not reported twice. The ROOM_DELETED check
                // runs either way.
                RemoteParticipant remoteParticipant = room.remoteParticipants.remove(uid);
                if (remoteParticipant != null && roomListener != null) {
                    roomListener.onParticipantDisconnected(room, remoteParticipant);
                }

                if (reason != null && reason.equals("ROOM_DELETED") && roomListener != null) {
                    roomListener.onDisconnected(room);
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }
}
