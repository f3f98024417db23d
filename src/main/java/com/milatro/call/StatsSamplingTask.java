package com.milatro.call;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes one stats sample of an answered call into its statsBuffer, which flushStats stores and
 * reports when the call ends.
 */
public final class StatsSamplingTask extends TimerTask {
    public final MilatroCall call;

    public StatsSamplingTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        CallMediaSession session = call.rtcSession;
        if (session == null || session.peerConnection == null) {
            return;
        }
        new CallStatsTask(session, new MilatroCall.CallStatsListener() {
            @Override
            public void onCallStats(MilatroCall.MilatroCallStats stats) {
                try {
                    JSONObject sample = new JSONObject();
                    sample.put("time", stats.timeStamp);
                    sample.put("audioBytesReceived", stats.callBytesReceived);
                    sample.put("audioPacketsReceived", stats.callPacketsReceived);
                    sample.put("audioPacketsLost", stats.callPacketsLost);
                    sample.put("videoBytesReceived", stats.videoBytesReceived);
                    sample.put("videoPacketsReceived", stats.videoPacketsReceived);
                    sample.put("videoPacketsLost", stats.videoPacketsLost);
                    if (call.statsBuffer != null) {
                        call.statsBuffer.put(sample);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).run();
    }
}
