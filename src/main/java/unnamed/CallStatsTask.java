package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroException;

import java.math.BigInteger;
import java.util.Map;
import java.util.TimerTask;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Timer task that samples inbound audio bytes to detect a stalled call and schedules a single
 * retry when the call needs one.
 */
public final class CallStatsTask extends TimerTask {

  public final MilatroCall2 call;

  public CallStatsTask(MilatroCall2 call) {
    this.call = call;
  }

  @Override
  public final void run() {
    if (call.v != null) {
      if (call.v.p != null) {
        call.v.p.getStats(new RTCStatsCollectorCallback() {
          @Override
          public final void onStatsDelivered(RTCStatsReport rtcStatsReport) {
            if (rtcStatsReport.getStatsMap() == null) {
              return;
            }

            int audioBytesReceived = 0;
            for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
              Map<String, Object> memberMap = entry.getValue().getMembers();
              // Only inbound audio streams are counted; if several exist the last one seen wins.
              if (entry.getValue().getType().equals("inbound-rtp")) {
                if (memberMap.containsKey("kind")) {
                  String kind = (String) memberMap.get("kind");
                  if (kind != null && kind.equals("audio")) {
                    BigInteger au = (BigInteger) memberMap.get("bytesReceived");
                    if (au == null) {
                      audioBytesReceived = 0;
                      continue;
                    }
                    // Truncated to int; byte counts beyond the int range wrap.
                    audioBytesReceived = au.intValue();
                  }
                }
              }
            }

            // Received audio bitrate in bits per second since the previous sample.
            double currentTime = System.currentTimeMillis() / 1000L;
            if (call.E != 0) {
              // Example: 40000 bytes more over 5 seconds gives 64000 bits per second. Skipped on
              // the first sample, when no previous time is recorded.
              call.G = (long) (((audioBytesReceived - call.F) * 8L) / (currentTime - call.E));
            }
            call.E = currentTime;
            call.F = audioBytesReceived;

            if (call.G == 0) {
              if (!call.r.isConnected()) {
                // Counts zero-bitrate samples only while the client is disconnected; more than 10
                // in a row mark the call for retry.
                call.D++;
              }
              if (call.D > 10) {
                if (!call.I) {
                  call.H = true;
                }
              }
            } else {
              call.D = 0;
              call.H = false;
            }

            if (MilatroCall2.a(call)) {
              if (!call.I) {
                call.H = true;
              }
            }
            if (call.H) {
              if (call.r.isConnected()) {
                if (!call.I) {
                  call.D = 0;
                  call.H = false;
                  call.I = true;
                  if (call.r == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                  }
                  call.r.l.execute(new CallRetryTask(call));
                }
              }
            }
          }
        });
      }
    } else {
      if (!call.r.isConnected()) {
        if (!call.I) {
          call.H = true;
        }
      } else {
        if (MilatroCall2.a(call)) {
          if (!call.I) {
            call.H = true;
          }
        }
      }
      if (call.H) {
        if (call.r.isConnected()) {
          if (!call.I) {
            call.D = 0;
            call.H = false;
            call.I = true;
            if (call.r == null) {
              throw new MilatroException("MilatroClient has not been initialized.");
            }
            call.r.l.execute(new CallRetryTask(call));
          }
        }
      }
    }
  }
}
