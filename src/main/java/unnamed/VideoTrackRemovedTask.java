/*
 * Removes one remote video track from a room when the server reports it gone. The track's serverId
 * is matched against getId of each track in room.tracks. The first match is dropped from the map
 * under both possible keys and from its owner's RemoteParticipant, then released and reported to
 * the room listener. An unknown room or id ends the task with no change.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoTrackRemovedTask implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket request;

    public VideoTrackRemovedTask(MilatroPacket item, MilatroClient client) {
        this.request = item;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parseBody();
        try {
            String roomId = request.optString("roomId");
            // The track field is cast to JSONObject. A value of another type throws
            // ClassCastException, which the JSONException handler does not catch.
            JSONObject trackObject = (JSONObject) request.get("track");
            String serverId = trackObject.getString("serverId");

            MilatroRoom room = client.roomsByName.get(roomId);

            if (room == null) {
                return;
            }

            // The room is looked up a second time under the same roomId. room is then used for
            // tracks, and currentRoom for participants and the listener.
            MilatroRoom currentRoom = client.roomsByName.get(roomId);
            if (currentRoom == null) {
                return;
            }

            // Iterates over a copy of the values so that removing entries from room.tracks inside the
            // loop does not disturb the iteration.
            ArrayList<MilatroVideoTrack> trackList = new ArrayList<>(room.tracks.values());
            if (trackList.size() > 0) {
                for (int i = 0; i < trackList.size(); i++) {
                    MilatroVideoTrack videoTrack = trackList.get(i);
                    if (videoTrack.getId() != null && videoTrack.getId().equals(serverId)) {
                        // The track may be keyed by its server id or by its session token, so
                        // both keys are removed; a track never subscribed has no session token.
                        room.tracks.remove(serverId);
                        if (videoTrack.sessionToken != null) {
                            room.tracks.remove(videoTrack.sessionToken);
                        }

                        String userId = videoTrack.getUserId();
                        RemoteParticipant participant = currentRoom.remoteParticipants.get(userId);
                        if (participant != null) {
                            // The track is removed from the participant by its getId value. A user
                            // with no participant entry is skipped.
                            participant.videoTracks.remove(videoTrack.getId());
                        }
                        // The track is released before the listener call, so the listener receives
                        // an already released track.
                        videoTrack.release();

                        MilatroRoomListener listener = currentRoom.listener;
                        if (listener != null) {
                            listener.onVideoTrackRemoved(currentRoom, videoTrack);
                        }

                        // Only the first matching track is handled.
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
