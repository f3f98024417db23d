package unnamed;

import com.milatro.call.CallMediaSession;

/**
 * Applies the call's mute flag to the local audio track of a media session.
 */
public final class MuteTask implements Runnable {
    public final CallMediaSession session;
    public final boolean mute;

    public MuteTask(CallMediaSession session, boolean mute) {
        this.session = session;
        this.mute = mute;
    }

    @Override
    public void run() {
        if (session != null && session.audioTrack != null) {
            // Muting disables the track without removing it, so unmuting only enables it again. A
            // missing session or audio track does nothing.
            session.audioTrack.setEnabled(!mute);
        }
    }
}
