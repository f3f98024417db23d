package unnamed;

import com.milatro.call.CallMediaSession;

import org.webrtc.MediaConstraints;

/**
 * Creates the answer to an applied remote offer on a media session's peer connection; the observer
 * takes the result.
 */
public final class OfferTask implements Runnable {
    public final CallMediaSession session;
    public final LocalSdpObserver observer;
    public final MediaConstraints constraints;

    public OfferTask(CallMediaSession session, LocalSdpObserver observer, MediaConstraints constraints) {
        this.session = session;
        this.observer = observer;
        this.constraints = constraints;
    }

    @Override
    public void run() {
        // Without a session or a peer connection nothing runs, and the observer then gets no
        // callback. createAnswer needs the remote offer to be set on this connection already.
        if (session != null && session.peerConnection != null) {
            session.peerConnection.createAnswer(observer, constraints);
        }
    }
}
