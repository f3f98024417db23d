package com.milatro.call;

import java.util.TimerTask;

/**
 * Watches an answered call that the server relays: it stops with the call, and hangs the call up
 * once the client has been disconnected from the server for MAX_DISCONNECTED_SECONDS in a row.
 */
public final class CallStatusTask extends TimerTask {
    public static final int MAX_DISCONNECTED_SECONDS = 10;

    public final MilatroCall call;
    /**
     * Counts runs in a row without a connection, so the limit means seconds only when the task
     * runs once a second.
     */
    public int disconnectedSeconds;

    public CallStatusTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        // The ended check comes first, so a call that already ended is never hung up again.
        if (call.signalingState == MilatroCall.SignalingState.ENDED) {
            cancel();
            return;
        }
        if (call.client.isConnected()) {
            disconnectedSeconds = 0;
        } else if (++disconnectedSeconds >= MAX_DISCONNECTED_SECONDS) {
            // Cancelled before hanging up, so a later run cannot call hangup a second time.
            cancel();
            call.hangup(null);
        }
    }
}
