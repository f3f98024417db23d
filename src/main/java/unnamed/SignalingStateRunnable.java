/*
 * Reads a callId and a numeric code, turns the code into a state and reason, and applies them to
 * the MilatroCall2 registered under that id; an unknown id changes nothing. The raw code is stored
 * on the call before the listener hears of the change. When an outgoing call is answered, it
 * subscribes to each remote track in its room that has not started. Any code of 400 or above then
 * releases the call's resources, after the listener callback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Maps a SIP-style status code to a signaling state and reason for a MilatroCall2.
 */
public final class SignalingStateRunnable implements Runnable {
    public final MilatroPacket packet;
    public final MilatroClient client;

    public SignalingStateRunnable(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public final void run() {
        packet.parseBody();
        try {
            String callId = packet.getString("callId");
            int code = packet.getInt("code");
            // These defaults mean a code below 400 outside the listed cases, such as 181 or 202,
            // reports CALLING with an empty reason; 100 differs only by giving the reason
            // "Calling".
            MilatroCall2.SignalingState signalingState = MilatroCall2.SignalingState.CALLING;
            String reason = "";
            switch (code) {
                case 100:
                    reason = "Calling";
                    break;
                case 180:
                case 183:
                    signalingState = MilatroCall2.SignalingState.RINGING;
                    reason = "Ringing";
                    break;
                case 200:
                    signalingState = MilatroCall2.SignalingState.ANSWERED;
                    reason = "Starting";
                    break;
                case 486:
                case 603:
                    signalingState = MilatroCall2.SignalingState.BUSY;
                    reason = MilatroCall2.EndCallCause.USER_BUSY.getValue();
                    break;
                default:
                    // Example: 404 or 500 reach here and become ENDED with the NORMAL cause, while
                    // 486 and 603 were already handled above as BUSY.
                    if (code >= 400) {
                        signalingState = MilatroCall2.SignalingState.ENDED;
                        reason = MilatroCall2.EndCallCause.NORMAL.getValue();
                    }
                    break;
            }

            MilatroCall2 call = client.call2sByStringId.get(callId);
            if (call != null) {
                call.callStatus = code;
                call.signalingState = signalingState;
                MilatroCall2.MilatroCallListener callListener = call.callListener;
                if (callListener != null) {
                    callListener.onSignalingStateChange(call, signalingState, reason, -1, "");
                }

                if (code == 200 && call.outgoing) {
                    MilatroRoom room = call.room;
                    if (room != null) {
                        ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.tracks.values());
                        if (tracks.size() > 0) {
                            // Local tracks are removed walking backwards, so each removal does not
                            // shift the entries still to be checked. The list is a copy, so
                            // room.tracks itself is left unchanged.
                            for (int i = tracks.size() - 1; i >= 0; i--) {
                                if (tracks.get(i).isLocal()) {
                                    tracks.remove(i);
                                }
                            }
                        }

                        // Subscribe to the remote tracks not started yet
                        for (int i = 0; i < tracks.size(); i++) {
                            MilatroVideoTrack track = tracks.get(i);
                            if (!track.started) {
                                // Each subscribed track gets its own listener tied to this call
                                // and its listener, which decides whether the track becomes the
                                // call's remote track.
                                track.setListener(new SubscribedTrackListener(call, track, callListener));
                                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                // Audio is always requested; video only when the call is a video
                                // call.
                                options.audio(true);
                                options.video(call.isVideoCall());
                                room.subscribe(track, options, new SubscribeCallback());
                            }
                        }
                    }
                }

                // 486 and 603 already satisfy code >= 400, so every code of 400 or above releases
                // the call.
                if (code == 486 || code == 603 || code >= 400) {
                    call.releaseResources();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
