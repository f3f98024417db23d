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
        // No sample is taken before the peer connection exists or after the session is gone.
        if (session == null || session.peerConnection == null) {
            return;
        }
        // run() is invoked directly here, on this timer's thread, instead of being scheduled.
        new CallStatsTask(session, new MilatroCall.CallStatsListener() {
            @Override
            public void onCallStats(MilatroCall.MilatroCallStats stats) {
                try {
                    // One key a sample, its time: AppUtils.reportStats reads the time range from the keys
                    JSONObject counters = new JSONObject();
                    JSONObject sample = new JSONObject().put(String.valueOf(stats.timeStamp), counters);
                    counters.put("audioBytesReceived", stats.callBytesReceived);
                    counters.put("audioPacketsReceived", stats.callPacketsReceived);
                    counters.put("audioPacketsLost", stats.callPacketsLost);
                    counters.put("videoBytesReceived", stats.videoBytesReceived);
                    counters.put("videoPacketsReceived", stats.videoPacketsReceived);
                    counters.put("videoPacketsLost", stats.videoPacketsLost);
                    // While statsBuffer is null, samples are thrown away.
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
