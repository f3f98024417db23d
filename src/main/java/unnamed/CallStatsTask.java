/*
 * Timer task that watches a call's media health and schedules at most one reconnect attempt per
 * call. With a remote track and peer connection, it asks WebRTC for stats through a callback,
 * derives the received audio bitrate and counts zero-bitrate samples. Without a remote track, it
 * checks client connectivity and media state directly. Both paths set the call's needsRetry flag
 * and, once the client is connected, submit a CallRetryTask on the client executor. The call's
 * retried flag, which this task sets but never clears, keeps later runs from submitting another.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroException;

import java.math.BigInteger;
import java.util.Map;
import java.util.TimerTask;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class CallStatsTask extends TimerTask {

  public final MilatroCall2 call;

  public CallStatsTask(MilatroCall2 call) {
    this.call = call;
  }

  @Override
  public final void run() {
    if (call.remoteTrack != null) {
      if (call.remoteTrack.peerConnection != null) {
        call.remoteTrack.peerConnection.getStats(new RTCStatsCollectorCallback() {
          @Override
          public final void onStatsDelivered(RTCStatsReport rtcStatsReport) {
            if (rtcStatsReport.getStatsMap() == null) {
              return;
            }

            // Holds the byte count of the last inbound audio entry seen; with several audio
            // streams, later entries overwrite earlier ones rather than adding to them.
            int audioBytesReceived = 0;
            for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
              Map<String, Object> memberMap = entry.getValue().getMembers();
              if (entry.getValue().getType().equals("inbound-rtp")) {
                if (memberMap.containsKey("kind")) {
                  String kind = (String) memberMap.get("kind");
                  if (kind != null && kind.equals("audio")) {
                    BigInteger au = (BigInteger) memberMap.get("bytesReceived");
                    // An audio entry without bytesReceived resets the count to zero.
                    if (au == null) {
                      audioBytesReceived = 0;
                      continue;
                    }
                    // intValue keeps only the low 32 bits of the counter.
                    audioBytesReceived = au.intValue();
                  }
                }
              }
            }

            // Received audio bitrate in bits per second since the previous sample.
            double currentTime = System.currentTimeMillis() / 1000L;
            // The first sample only records a baseline. currentTime is in whole seconds because
            // the division is done on longs before widening. For example, 4000 more bytes over 2
            // seconds gives 4000 * 8 / 2 = 16000 bits per second.
            if (call.lastStatsTime != 0) {
              call.audioBitrate = (long) (((audioBytesReceived - call.lastAudioBytes) * 8L) / (currentTime - call.lastStatsTime));
            }
            call.lastStatsTime = currentTime;
            call.lastAudioBytes = audioBytesReceived;

            // A zero bitrate is counted only while the client is disconnected; after more than 10
            // such samples (the 11th), a retry is requested unless one has already run.
            if (call.audioBitrate == 0) {
              if (!call.client.isConnected()) {
                call.zeroBitrateCount++;
              }
              if (call.zeroBitrateCount > 10) {
                if (!call.retried) {
                  call.needsRetry = true;
                }
              }
            } else {
              // Any nonzero bitrate clears both the counter and a pending retry request.
              call.zeroBitrateCount = 0;
              call.needsRetry = false;
            }

            // A media disconnect requests a retry whatever the bitrate.
            if (MilatroCall2.isMediaDisconnected(call)) {
              if (!call.retried) {
                call.needsRetry = true;
              }
            }
            if (call.needsRetry) {
              // The retry waits until the client is connected; needsRetry stays set so a later run
              // can submit it.
              if (call.client.isConnected()) {
                if (!call.retried) {
                  call.zeroBitrateCount = 0;
                  call.needsRetry = false;
                  // The counters are cleared and retried is set before submitting, so later runs
                  // skip this block.
                  call.retried = true;
                  if (call.client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                  }
                  call.client.executor.execute(new CallRetryTask(call));
                }
              }
            }
          }
        });
      }
    } else {
      // With no remote track, a disconnected client requests a retry; when connected, only a media
      // disconnect does.
      if (!call.client.isConnected()) {
        if (!call.retried) {
          call.needsRetry = true;
        }
      } else {
        if (MilatroCall2.isMediaDisconnected(call)) {
          if (!call.retried) {
            call.needsRetry = true;
          }
        }
      }
      // Same submission rule as the stats path: it runs only when connected and only if no retry
      // has run yet.
      if (call.needsRetry) {
        if (call.client.isConnected()) {
          if (!call.retried) {
            call.zeroBitrateCount = 0;
            call.needsRetry = false;
            call.retried = true;
            if (call.client == null) {
              throw new MilatroException("MilatroClient has not been initialized.");
            }
            call.client.executor.execute(new CallRetryTask(call));
          }
        }
      }
    }
  }
}
