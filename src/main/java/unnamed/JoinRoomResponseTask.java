/*
 * Completes a pending room join from the server's reply. The room comes from
 * client.roomsByNumericId by requestId, and an unknown id is dropped without a callback. On
 * success the room is filled in and indexed in client.roomsByName under its server id. Only after
 * that is it marked CONNECTED and announced, so a listener that looks the room up in onConnected
 * finds it.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.video.LocalParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the reply to MilatroVideo.connect: the room, found by the request id, gets its id, its
 * participants and the tracks they already publish (in room.tracks, for the listener to
 * subscribe), then its listener hears onConnected; a refused join is reported as onError.
 */
public final class JoinRoomResponseTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public JoinRoomResponseTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            // Removed before r is checked, so a refused join also leaves the pending map and a
            // repeated reply is ignored.
            MilatroRoom room = client.roomsByNumericId.remove(packet.getInt("requestId"));
            if (room == null) {
                return;
            }
            int r = packet.getInt("r");
            if (r != 0) {
                // The state is set before onError, so the listener already sees the room as
                // disconnected.
                room.state = MilatroRoom.State.DISCONNECTED;
                if (room.listener != null) {
                    room.listener.onError(room, new MilatroError(r, packet.getStringOrDefault("message", "Can not join the room")));
                }
                return;
            }
            room.id = packet.getString("roomId");
            room.recorded = packet.optBoolean("recorded");
            room.localParticipant = new LocalParticipant(client.getUserId());
            JSONArray participants = packet.optJsonArray("participants");
            // Remote participants come only from this array; a repeated userId replaces the
            // earlier RemoteParticipant.
            for (int i = 0; participants != null && i < participants.length(); i++) {
                String userId = participants.getJSONObject(i).getString("userId");
                room.remoteParticipants.put(userId, new RemoteParticipant(userId));
            }
            // Registered before the tracks are parsed and before CONNECTED, under the id that the
            // reply gave.
            client.roomsByName.put(room.id, room);
            JSONArray tracks = packet.optJsonArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject item = tracks.getJSONObject(i);
                MilatroVideoTrack track = new MilatroVideoTrack();
                track.milatroClient = client;
                track.trackId = item.getString("serverId");
                track.audio = item.optBoolean("audio");
                track.video = item.optBoolean("video");
                track.screenCapture = item.optBoolean("screen");
                track.userId = item.getString("userPublish");
                track.roomId = room.id;
                // trackType is only set for screen tracks; the others keep whatever
                // MilatroVideoTrack starts with.
                if (track.screenCapture) {
                    track.trackType = MilatroVideoTrack.TrackType.SCREEN;
                }
                room.tracks.put(track.trackId, track);
                // A track whose publisher is not in the participants list is kept only in
                // room.tracks.
                RemoteParticipant owner = room.remoteParticipants.get(track.userId);
                if (owner != null) {
                    owner.videoTracks.put(track.trackId, track);
                }
            }
            room.state = MilatroRoom.State.CONNECTED;
            if (room.listener != null) {
                room.listener.onConnected(room);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
