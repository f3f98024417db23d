/*
 * Handles a server reply to a video track state request by parsing the packet, finding the status
 * listener registered under its requestId and reporting success or failure to it. An "r" of zero
 * counts as success only while the named room is still in the client's room map.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

// Update a video track state
public final class VideoTrackStateTask implements Runnable {

    public final MilatroPacket response;
    public final MilatroClient client;

    public VideoTrackStateTask(final MilatroPacket response, final MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        // The body must be parsed before any of the getters below read fields from it.
        response.parseBody();

        try {
            final int r = response.getInt("r");
            final int requestId = response.getInt("requestId");

            // A missing listener is allowed; the outcome is then simply not reported.
            final StatusListener listener = RequestRegistry.statusListeners.get(requestId);

            if (r == 0) {
                // Room should exist
                final String roomId = response.getString("roomId");
                final MilatroRoom room = client.roomsByName.get(roomId);

                // If the room is no longer in client.roomsByName, the request fails.
                if (room == null) {
                    if (listener != null)
                        listener.onError(new MilatroError(-1, "The room is not found"));
                    return;
                }

                if (listener != null)
                    listener.onSuccess();
            } else {
                // A nonzero r, such as 5, becomes the error code of the MilatroError, with the
                // reply's "msg" or the default text.
                if (listener != null)
                    listener.onError(
                            new MilatroError(r, response.getStringOrDefault("msg", "Failed to send audio/video state of video track")));
            }
        } catch (final JSONException e) {
            // A missing or malformed field ends the task here, so the listener gets no callback at
            // all.
            e.printStackTrace();
        }
    }
}
