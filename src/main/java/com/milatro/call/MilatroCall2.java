package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.ChatRequests;
import unnamed.EventType;
import unnamed.MilatroPacket;
import unnamed.RequestDispatcher;
import unnamed.RequestHelper;
import unnamed.RequestRegistry;

/**
 * A call whose media goes through a video room: the server answers the start with the room's token
 * and each side joins that room (MilatroVideo.joinCallRoom). Like MilatroCall, most work runs on
 * the client's executor.
 */
public class MilatroCall2 {
    public enum SignalingState {
        CALLING,
        RINGING,
        ANSWERED,
        BUSY,
        ENDED
    }

    public enum MediaState {
        CONNECTED,
        DISCONNECTED
    }

    public enum VideoQuality {
        QUALITY_288P,
        QUALITY_480P,
        QUALITY_720P,
        QUALITY_1080P
    }

    /** Why a call ended, as the reason of an ENDED or BUSY signaling state. */
    public enum EndCallCause {
        NORMAL("Normal"),
        USER_BUSY("User busy"),
        CALL_NOT_EXIST_IN_SERVER("Call not exist in server");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall2 call, int code, String description);

        void onLocalStream(MilatroCall2 call);

        void onRemoteStream(MilatroCall2 call);

        void onMediaStateChange(MilatroCall2 call, MediaState state);

        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState state, String description);

        void onCallInfo(MilatroCall2 call, JSONObject info);

        void onVideoTrackAdded(MilatroVideoTrack track);

        void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled);
    }

    public final MilatroClient client;
    public String callId;
    public String from;
    public String to;
    public boolean videoCall;
    public boolean outgoing;
    /**
     * SIP-style code: 180 ringing, 200 answered, 486 rejected, 487 hung up before the server knew
     * the call.
     */
    public int callStatus;
    public SignalingState signalingState;
    public MilatroCallListener callListener;
    /** The token of the call's room, from the start reply or the incoming call. */
    public String extraInfo;
    public VideoQuality videoQuality;
    public boolean videoEnabled = true;
    public boolean mute;
    public boolean handledOnAnotherDevice;
    public boolean hasEnded;
    public MilatroRoom room;
    public MilatroVideoTrack localTrack;
    public MilatroVideoTrack remoteTrack;
    public MilatroVideoTrack screenTrack;
    public Timer timeoutTimer;
    public Timer existCheckTimer;
    /**
     * Three minutes in milliseconds, used both as the first delay and as the period of the exist
     * check.
     */
    public long existCheckPeriod = 3 * 60 * 1000;

    // Stall detection by CallStatsTask
    public double lastStatsTime;
    public int lastAudioBytes;
    public long audioBitrate;
    public int zeroBitrateCount;
    public boolean needsRetry;
    public boolean retried;

    /** An outgoing call from one user to another. */
    public MilatroCall2(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoing = true;
    }

    /** An incoming call, known by its id and its room's token. */
    public MilatroCall2(MilatroClient client, String callId, String from, String to, String roomToken) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.extraInfo = roomToken;
        // Registered under its id so that server events can find it; releaseResources removes it.
        client.call2sByStringId.put(callId, this);
        // Incoming calls start the exist check at once; the outgoing constructor does not start
        // it.
        startExistCheck();
    }

    /** The media of an answered call counts as lost once its remote track has no peer connection. */
    public static boolean isMediaDisconnected(MilatroCall2 call) {
        // A null remote track means there is no media yet, not that media was lost.
        return call.callStatus == 200 && call.remoteTrack != null && call.remoteTrack.peerConnection == null;
    }

    private static int nextRequestId() {
        // The counter is shared by every request, so the increment is done under
        // RequestRegistry.lock.
        synchronized (RequestRegistry.lock) {
            return ++RequestRegistry.lastRequestId;
        }
    }

    private void send(MilatroPacket packet) {
        // Read once into a local; with no handler the packet is dropped without any error.
        RequestDispatcher messageHandler = client.messageHandler;
        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    public String getCallId() {
        return callId;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isMute() {
        return mute;
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    public void setQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * Asks the server to start the call; CallStartResponseTask takes the reply by its request id,
     * and the call then joins its room.
     */
    public void makeCall(final StatusListener listener) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the executor, so this error also reaches the listener there.
                if (!client.isConnected()) {
                    if (listener != null) {
                        listener.onError(new MilatroError(-1, "MilatroClient has not been connected yet."));
                    }
                    return;
                }
                int requestId = nextRequestId();
                // Keyed by request id because the call has no callId until the start reply comes.
                client.call2sByNumericId.put(requestId, MilatroCall2.this);
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                MilatroPacket packet = new MilatroPacket(EventType.VIDEO_ROOM_CALL_START);
                packet.put("requestId", requestId);
                packet.put("fromNumber", from);
                packet.put("toNumber", to);
                packet.put("video", videoCall);
                send(packet);
            }
        });
    }

    /** Tells the other side (and this user's other devices) a SIP-style state of this call. */
    private void sendState(final int code) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatRequests.sendVideoRoomCallState(client, nextRequestId(), callId, code);
            }
        });
    }

    public void ringing() {
        callStatus = 180;
        sendState(180);
    }

    /** Answers an incoming call and joins its room. */
    public void answer() {
        // Status and state are set before the executor runs, so the getters show the answer at
        // once.
        callStatus = 200;
        signalingState = SignalingState.ANSWERED;
        sendState(200);
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroVideo.joinCallRoom(client, MilatroCall2.this);
            }
        });
    }

    public void reject() {
        callStatus = 486;
        signalingState = SignalingState.BUSY;
        sendState(486);
        // Released right away; the 486 state is still sent with callId, which releaseResources
        // does not clear.
        releaseResources();
    }

    /** Ends the call for both sides. */
    public void hangup(final StatusListener listener) {
        // Set first, even when callId is null, so a start reply that is still pending sees that
        // the call was hung up.
        hasEnded = true;
        signalingState = SignalingState.ENDED;
        if (callId == null) {
            // Not started on the server yet: CallStartResponseTask ends it when the reply comes.
            callStatus = 487;
            // In this case no listener is registered or called.
            return;
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = nextRequestId();
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                MilatroPacket packet = new MilatroPacket(EventType.VIDEO_ROOM_END_CALL);
                RequestHelper.putRequestIds(requestId, packet, "requestId", "callId", callId);
                send(packet);
                // Released as soon as the end packet is queued, without waiting for the server's
                // answer.
                releaseResources();
            }
        });
    }

    public void mute(boolean mute) {
        this.mute = mute;
        // Before a local track exists, only the flag is stored.
        if (localTrack != null) {
            localTrack.mute(mute);
        }
    }

    public void enableVideo(boolean enable) {
        videoEnabled = enable;
        // Before a local track exists, only the flag is stored.
        if (localTrack != null) {
            localTrack.enableVideo(enable);
        }
    }

    /**
     * Publishes a screen capture's track into the call's room and keeps it as the call's screen
     * track, so that CallRoomListener moves it into a new room of the call.
     */
    public void startScreenShare(final MilatroScreenCapture capture) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Call only while the call has a room: room is read here without a null check.
                final MilatroVideoTrack videoTrack = capture.videoTrack;
                // Only onSuccess is overridden, so a failed publish leaves screenTrack unchanged
                // and nobody is told.
                room.publish(videoTrack, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        screenTrack = videoTrack;
                        // Keyed by the track's session token, so the capture can be found from its
                        // track.
                        RequestRegistry.screenCaptures.put(screenTrack.sessionToken, capture);
                        if (callListener != null) {
                            callListener.onVideoTrackAdded(screenTrack);
                        }
                    }
                });
            }
        });
    }

    /** Checks every existCheckPeriod that the server still has the call, and hangs up if not. */
    public final void startExistCheck() {
        // A second start keeps the timer that is already running.
        if (existCheckTimer != null) {
            return;
        }
        existCheckTimer = new Timer();
        existCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int requestId = nextRequestId();
                // Registered before the packet is sent, so that a quick reply finds its callback.
                client.callbacksByRequestId.put(requestId, new CallbackListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean exists) {
                        if (!exists) {
                            hangup(null);
                        }
                    }

                    @Override
                    public void onError(MilatroError error) {
                        // An error reply is treated like a call the server no longer has.
                        hangup(null);
                    }
                });
                MilatroPacket packet = new MilatroPacket(EventType.CHECK_EXIST_CALL);
                RequestHelper.putRequestIds(requestId, packet, "requestId", "callId", callId);
                send(packet);
            }
        }, existCheckPeriod, existCheckPeriod);
    }

    /** Leaves the room, stops the timers and forgets the call. */
    public void releaseResources() {
        // Each step checks for null or just clears a field, so calling this again does nothing
        // more.
        hasEnded = true;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (existCheckTimer != null) {
            existCheckTimer.cancel();
            existCheckTimer = null;
        }
        if (room != null) {
            room.leave(false, null);
            MilatroVideo.release(room);
            room = null;
        }
        localTrack = null;
        remoteTrack = null;
        screenTrack = null;
        if (callId != null) {
            client.call2sByStringId.remove(callId);
        }
    }
}
