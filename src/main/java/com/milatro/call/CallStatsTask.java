/*
 * Reads the receive-side statistics of the session's peer connection and hands them to a listener
 * as one MilatroCallStats object. Each run makes one getStats request. The report arrives later on
 * the callback, which fills the audio and video counters from the inbound RTP entries, stamps the
 * object with the time the report arrived and calls onCallStats once. Running it repeatedly is
 * left to whoever schedules the task.
 */
package com.milatro.call;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class CallStatsTask implements Runnable {

    public final CallMediaSession session;
    public final MilatroCall.CallStatsListener listener;

    public CallStatsTask(CallMediaSession session, MilatroCall.CallStatsListener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void run() {
        // session.peerConnection must already exist, which means startCall must have run, before
        // this task runs.
        session.peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
                long timeStamp = System.currentTimeMillis();
                stats.timeStamp = timeStamp;

                Map<String, RTCStats> report = rtcStatsReport.getStatsMap();
                for (Map.Entry<String, RTCStats> entry : report.entrySet()) {
                    RTCStats rtcStats = entry.getValue();
                    Map<String, Object> members = rtcStats.getMembers();
                    // Only inbound-rtp entries that have a non-null kind are read. Counters for a
                    // kind that is absent keep their default values. If several entries share a
                    // kind, the one that comes last in the map's iteration order wins.
                    if (rtcStats.getType().equals("inbound-rtp")) {
                        if (members.containsKey("kind")) {
                            String kind = (String) members.get("kind");
                            if (kind != null) {
                                // The casts follow the WebRTC member types. bytesReceived is
                                // converted with intValue, which keeps only its low 32 bits, and
                                // any missing member counts as 0.
                                BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
                                Long packetsReceived = (Long) members.get("packetsReceived");
                                Integer packetsLost = (Integer) members.get("packetsLost");
                                if (kind.equals("audio")) {
                                    stats.callBytesReceived = bytesReceived != null ? bytesReceived.intValue() : 0;
                                    stats.callPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                                    stats.callPacketsLost = packetsLost != null ? packetsLost : 0;
                                }
                                if (kind.equals("video")) {
                                    stats.videoBytesReceived = bytesReceived != null ? bytesReceived.intValue() : 0;
                                    stats.videoPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                                    stats.videoPacketsLost = packetsLost != null ? packetsLost : 0;
                                }
                            }
                        }
                    }
                }

                listener.onCallStats(stats);
            }
        });
    }
}
