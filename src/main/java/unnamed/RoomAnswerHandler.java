/*
 * Handles a room answer reply. It wraps the returned SDP text as an ANSWER session description and
 * sets it as the remote description on the peer connection of the local track named by
 * localTrackId. Nothing happens if the room or track is not found here.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class RoomAnswerHandler
        implements Runnable {

    public final MilatroPacket response;
    public final MilatroClient client;

    public RoomAnswerHandler(MilatroPacket response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    public final void run() {
        response.parseBody();

        try {
            String localTrackId = response.getString("localTrackId");
            String roomId = response.getString("roomId");
            response.getString("serverPeerConnectionId");
            JSONObject dataObj = (JSONObject) response.get("data");
            // The type is read only so that a missing field raises a JSONException; the
            // description is always built as ANSWER whatever its value.
            dataObj.getString("type");
            String sdp = dataObj.getString("sdp");

            SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            MilatroRoom room = client.roomsByName.get(roomId);
            if (room != null) {
                MilatroVideoTrack track = room.tracks.get(localTrackId);
                if (track != null) {
                    track.peerConnection.setRemoteDescription(new TrackSdpObserver(track, false), remoteSdp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
