package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONException;

/**
 * Another participant turned the audio or video of its track on or off: the track's flag follows
 * and the room listener hears onVideoTrackNotification.
 */
public final class TrackMediaStateTask implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public TrackMediaStateTask(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseBody();
        try {
            // An unknown roomId gives null. The loop below then sees no tracks, so the packet is
            // ignored.
            MilatroRoom room = client.roomsByName.get(packet.getString("roomId"));
            String serverTrackId = packet.getString("serverTrackId");
            MilatroVideoTrack track = null;
            // A subscribed track is kept under its session token, so it is found by its server id
            for (MilatroVideoTrack each : room == null ? new java.util.ArrayList<MilatroVideoTrack>() : room.tracks.values()) {
                // There is no break, so if two tracks share a server id, the last match wins.
                if (serverTrackId.equals(each.getId())) {
                    track = each;
                }
            }
            if (track == null) {
                return;
            }
            boolean enable = packet.getBoolean("enable");
            MilatroVideoTrack.MediaType mediaType = MilatroVideoTrack.MediaType.getType(packet.getInt("mediaType"));
            // Any mediaType other than VIDEO changes the audio flag.
            if (mediaType == MilatroVideoTrack.MediaType.VIDEO) {
                track.video = enable;
            } else {
                track.audio = enable;
            }
            RemoteParticipant participant = room.remoteParticipants.get(track.getUserId());
            // A participant not in the room gets a new RemoteParticipant for this event only. It
            // is not added to the room.
            if (participant == null) {
                participant = new RemoteParticipant(track.getUserId());
            }
            if (room.listener != null) {
                room.listener.onVideoTrackNotification(participant, track, mediaType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
