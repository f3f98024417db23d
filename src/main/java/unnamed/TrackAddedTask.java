/*
 * Handles a server notice that a track was published in a room the client holds. Unless the track
 * id matches a local track already in that room, it builds a remote MilatroVideoTrack from the
 * notice. It stores the track in the room's track map and in the publishing participant's video
 * tracks, then notifies the room listener. Notices for rooms the client does not hold are ignored.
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

public final class TrackAddedTask implements Runnable {
    public final MilatroPacket response;
    public final MilatroClient client;

    public TrackAddedTask(MilatroPacket request, MilatroClient client) {
        this.response = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.response.parseBody();

        try {
            // roomId is optional here, but track and its serverId are required. A missing one
            // throws JSONException, which is only printed.
            String roomId = this.response.optString("roomId");
            JSONObject trackObj = (JSONObject)this.response.get("track");
            String serverId = trackObj.getString("serverId");
            MilatroRoom room = this.client.roomsByName.get(roomId);
            if (room != null) {
                // This repeats the first lookup with the same key, so it yields the same room
                // unless the map changes between the two calls.
                MilatroRoom storedRoom = this.client.roomsByName.get(roomId);
                if (storedRoom != null) {
                    // The scan skips echoes of the client's own published tracks. A remote track
                    // with the same id does not stop the new track, which then replaces it in the
                    // map.
                    boolean isLocalTrack = false;
                    ArrayList<MilatroVideoTrack> existingTracks = new ArrayList<>(room.tracks.values());
                    if (existingTracks.size() > 0) {
                        for(int i = 0; i < existingTracks.size(); ++i) {
                            MilatroVideoTrack track = existingTracks.get(i);
                            if (track.getId() != null && track.getId().equals(serverId) && track.isLocal()) {
                                isLocalTrack = true;
                                break;
                            }
                        }
                    }

                    if (!isLocalTrack) {
                        MilatroVideoTrack remoteTrack = new MilatroVideoTrack();
                        remoteTrack.milatroClient = this.client;
                        remoteTrack.trackId = serverId;
                        // audio, video, screen and userPublish are required fields, so a notice
                        // missing any of them adds nothing.
                        remoteTrack.audio = trackObj.getBoolean("audio");
                        remoteTrack.video = trackObj.getBoolean("video");
                        remoteTrack.screenCapture = trackObj.getBoolean("screen");
                        remoteTrack.started = trackObj.optBoolean("isPlayer", false);
                        remoteTrack.userId = trackObj.getString("userPublish");
                        remoteTrack.roomId = roomId;
                        if (remoteTrack.started) {
                            remoteTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                        }

                        // The screen check runs after the player check, so a track flagged as both
                        // ends up with type SCREEN.
                        if (remoteTrack.isScreenCapture()) {
                            remoteTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        }

                        room.tracks.put(serverId, remoteTrack);
                        String uid = remoteTrack.getUserId();
                        // If the publisher is not among the remote participants yet, the track is
                        // kept only in the room's map.
                        RemoteParticipant participant = storedRoom.remoteParticipants.get(uid);
                        if (participant != null) {
                            participant.videoTracks.put(remoteTrack.getId(), remoteTrack);
                        }

                        MilatroRoomListener roomListener = storedRoom.listener;
                        if (roomListener != null) {
                            roomListener.onVideoTrackAdded(storedRoom, remoteTrack);
                        }
                    }
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }
}
