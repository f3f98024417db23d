package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

/**
 * The one retry of a room call whose media stalled: the call's room is left and joined again.
 */
public final class CallRetryTask implements Runnable {
    public final MilatroCall2 call;

    public CallRetryTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public void run() {
        // An ended call is not joined again.
        if (call.hasEnded) {
            return;
        }
        // The old room is released before the new join so the call never holds two rooms.
        if (call.room != null) {
            MilatroVideo.release(call.room);
        }
        MilatroVideo.joinCallRoom(call.client, call);
    }
}
