/*
 * Adds a remote ICE candidate to one video track of a room. The room is found by roomId in
 * client.roomsByName and the track by localTrackId in room.tracks. If either is missing, the
 * candidate is dropped without notice. The data field is a JSON string carrying sdpMid,
 * sdpMLineIndex and candidate, which are copied into an IceCandidateData.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateTask implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket request;

    public IceCandidateTask(MilatroPacket item, MilatroClient client) {
        this.request = item;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parseBody();
        try {
            String localTrackId = request.getString("localTrackId");
            String iceCandidateString = request.getString("data");
            JSONObject candidateJson = new JSONObject(iceCandidateString);

            String roomId = request.getString("roomId");
            MilatroRoom room = client.roomsByName.get(roomId);
            if (room == null) {
                return;
            }

            MilatroVideoTrack videoTrack = room.tracks.get(localTrackId);
            if (videoTrack == null) {
                return;
            }
            // A candidate missing any of these three fields throws JSONException, which is only
            // printed.
            IceCandidateData candidateData = new IceCandidateData(candidateJson.getString("sdpMid"), candidateJson.getInt("sdpMLineIndex"), candidateJson.getString("candidate"));
            videoTrack.addIceCandidate(candidateData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
