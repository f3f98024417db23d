/*
 * Delivers a message sent in a video room to that room's listener, together with a
 * RemoteParticipant built from the sender's userId. The room is looked up by roomId in
 * client.roomsByName. If the room is unknown or has no listener, the message is dropped.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomMessageTask implements Runnable {

  public final MilatroPacket params;
  public final MilatroClient client;

  public RoomMessageTask(MilatroPacket params, MilatroClient client) {
    this.params = params;
    this.client = client;
  }

  @Override
  public final void run() {
    params.parseBody();
    try {
      String roomId = params.getString("roomId");
      JSONObject msg = (JSONObject) params.get("msg");
      JSONObject fromUser = (JSONObject) params.get("fromUser");
      String userId = fromUser.getString("userId");
      // The participant is built from the userId alone, before the room lookup, so it is created
      // even when the message is then dropped.
      RemoteParticipant participant = new RemoteParticipant(userId);
      MilatroRoom room = client.roomsByName.get(roomId);
      if (room != null) {
        MilatroRoomListener roomListener = room.listener;
        if (roomListener != null) {
          roomListener.onMessage(room, msg, participant);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
