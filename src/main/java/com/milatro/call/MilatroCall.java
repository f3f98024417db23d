/*
 * Models a single voice or video call and drives its signaling requests and WebRTC media on behalf
 * of a MilatroClient. Each action takes a fresh id from RequestRegistry's shared counter under its
 * lock, may register a StatusListener under that id, and enqueues a MilatroPacket on the client's
 * message handler when one exists. Answering builds a CallMediaSession from the ICE servers in the
 * client's pending request for this callId, applies any buffered remote SDP and candidates, and
 * starts status and stats timers, while signalingListener turns the session's local SDP and
 * candidates back into packets. cleanUp cancels the timers, removes this call's entries from the
 * client's maps, disposes the media objects that CallMediaSession holds in static fields, releases
 * the renderers and flushes stats. Because several of those media objects are static, tearing down
 * one call releases them for every CallMediaSession.
 */
package com.milatro.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.TextureViewRenderer;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import unnamed.AppUtils;
import unnamed.RequestHelper;
import unnamed.ChatRequests;
import com.milatro.video.CameraSwitchListener;
import unnamed.ErrorDispatcher;
import unnamed.EventType;
import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.MuteTask;
import unnamed.RequestDispatcher;
import unnamed.RequestRegistry;
import unnamed.SdpMessage;
import unnamed.SessionDescriptionData;
import unnamed.SettingsStore;
import unnamed.MilatroPacket;

/**
 * One call, outgoing or incoming, tied to a MilatroClient. Most work runs on the client's
 * executor, so a call made from the UI thread returns before its request is enqueued.
 */
public class MilatroCall {

    /**
     * Identifies the call in every packet and in the client's maps. The three-argument constructor
     * leaves it null, and while it is null hangup sends no request, cleanUp removes nothing from
     * the client's maps and flushStats returns without storing.
     */
    public String callId;
    public MilatroClient client;
    public Context context;
    /**
     * Created only in answer, from the pending request's ICE servers, and set to null by cleanUp.
     * enableVideo, switchCamera, getStats, resumeVideo and snapShot do nothing while it is null,
     * and mute only stores its flag.
     */
    public CallMediaSession rtcSession;
    /**
     * renderLocalView and renderLocalView2 draw its first video track and return without effect
     * when it is null or holds no video tracks.
     */
    public MediaStream localStream;
    /**
     * Assigned by signalingListener.onAddStream; the remote render methods return without effect
     * until it holds a video track.
     */
    public MediaStream remoteStream;
    /**
     * Assigned on the client executor by setCallListener, so each notification site checks it for
     * null first.
     */
    public MilatroCallListener callListener;
    public boolean videoCall;
    /**
     * Built lazily by getLocalView2 and getRemoteView2 as TextureView-based alternatives to
     * localView and remoteView; cleanUp releases and clears both.
     */
    public TextureViewRenderer localView2;
    public TextureViewRenderer remoteView2;

    /**
     * Sent as fromNumber and toNumber in makeCall's CALL_START packet.
     */
    public String from;
    public String to;
    public String fromAlias;
    public String toAlias;
    /**
     * Added to CALL_START only when non-null. makeCall reads it inside its executor task, so
     * setCustom has to run before that task does.
     */
    public String custom;
    public int quality;
    public String customId;
    public String customDataFromYourServer;
    public long startTime;
    public int callType;
    public boolean appToPhoneCall;

    /**
     * Created lazily by getLocalView and getRemoteView, reinitialised on each render call, and
     * released then cleared by cleanUp.
     */
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;
    /**
     * Delay and interval of the exist check in milliseconds: 3 × 60 × 1000 = 180000, so the first
     * check runs three minutes after startExistCheck and then every three minutes. The
     * four-argument constructor schedules the timer, so later changes to this field do not affect
     * an already started check.
     */
    public long existCheckPeriod = 3 * 60 * 1000;

    /**
     * True only when setupCameras found both a front-facing and a back-facing device; switchCamera
     * without a device name refuses to run otherwise.
     */
    public boolean hasCamera = false;
    /**
     * Chooses which stored name SwitchCameraTask passes to the capturer: rear while true, front
     * while false. It flips only after a successful switch.
     */
    public boolean useRearCamera = true;

    /**
     * Holds the id of the most recent request sent by makeCall, answer, ringing or reject, or by
     * hangup when it sends one. The other senders keep their id in a local variable instead.
     */
    public int requestId;
    /**
     * Set only by the three-argument constructor; hangup sends CALL_STOP for an outgoing call
     * whatever its status.
     */
    public boolean outgoing;
    /**
     * answer drains candidates queued in client.pendingSignals only while this is true; otherwise
     * they stay queued under the call's key.
     */
    public boolean localDescriptionSet;
    /**
     * Numeric call progress. ringing sets 180, answer sets 200, an ICE connection raises 200 to
     * 1000, and hangup sets 487. hold, unHold and the transfer methods require 200 or 1000, and
     * hangup picks CALL_STOP for those values.
     */
    public int callStatus;
    /**
     * Set to ANSWERED by answer and to ENDED by hangup; answer refuses to proceed once it is
     * ENDED.
     */
    public SignalingState signalingState;
    /**
     * Appended to callId to form the key for client.sdpSignals and client.pendingSignals. cleanUp
     * removes those entries only when it is non-empty.
     */
    public String peerDeviceId;
    /**
     * When false, answer starts the one-second CallStatusTask timer; when true, no status timer is
     * started.
     */
    public boolean p2p;
    /**
     * Passed to each renderer's init whenever a view is initialised by a render method.
     */
    public EglBase.Context eglContext;
    /**
     * Stays empty when setupCameras finds no matching device. The blank checks in setupCameras and
     * switchCamera depend on that.
     */
    public String frontCameraName = "";
    public String rearCameraName = "";
    /**
     * Created fresh by answer, which also schedules a StatsSamplingTask every 3000 ms. flushStats
     * stores and reports its contents and then replaces it with an empty array.
     */
    public JSONArray statsBuffer;
    public Timer statsTimer;
    /**
     * When true, hangup sends no request and answer reports error -2 instead of answering.
     */
    public boolean answeredElsewhere;
    /**
     * Kept so onAddStream can reapply the mute state to the session once the remote stream
     * arrives.
     */
    public boolean mute;
    /**
     * Set right after the HOLD packet is queued, without waiting for the server's reply.
     */
    public boolean onHold;
    public boolean peerConnectionCreated;
    public boolean remoteDescriptionSet;

    /**
     * Set by answer to the negation of the pending request's fromInternal value, and returned by
     * isPhoneToAppCall.
     */
    public boolean phoneToAppCallFlag;

    /**
     * The timers and their tasks are kept so that answer can cancel an earlier run before
     * rescheduling, and cleanUp can stop them all.
     */
    public Timer callStatusTimer;
    public StatsSamplingTask statsTimerTask;
    public CallStatusTask statusTask;
    public Timer existCheckTimer;

    /**
     * Outgoing call. It leaves callId null and neither registers in callsByStringId nor starts the
     * exist check; makeCall later indexes it in callsByNumericId by request id.
     */
    public MilatroCall(MilatroClient client, String from, String to) {
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoing = true;
        setupCameras();
    }

    /**
     * Incoming call. It registers in the client's callsByStringId under callId before starting the
     * exist check, and cleanUp(true) removes that entry.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        setupCameras();
        client.getCallsByStringId().put(callId, this);
        startExistCheck();
    }

    /**
     * Starts at most one repeating check: while existCheckTimer is non-null a second call does
     * nothing, and cleanUp clears it. Each tick asks the server whether the call still exists and
     * hangs up when the reply is false or an error arrives. The tick runs on the Timer's thread,
     * while hangup moves its own work to the client executor.
     */
    public final void startExistCheck() {
        if (existCheckTimer == null) {
            existCheckTimer = new Timer();
            existCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The increment happens under RequestRegistry.lock because every request
                    // sender here, on any thread, shares lastRequestId; without the lock two
                    // requests could get the same id.
                    final int requestId;
                    synchronized (RequestRegistry.lock) {
                        requestId = ++RequestRegistry.lastRequestId;
                    }
                    // The callback is stored under the same id that goes into the packet's
                    // requestId field, which pairs the reply with this tick.
                    client.callbacksByRequestId.put(requestId, new CallbackListener() {
                        @Override
                        public void onError(MilatroError error) {
                            super.onError(error);
                            hangup(null);
                        }

                        @Override
                        public void onSuccess(Object o) {
                            // A true reply means the call still exists and nothing happens; false
                            // hangs up with no listener.
                            boolean b = (boolean) o;
                            if (!b) {
                                hangup(null);
                            }
                        }
                    });
                    MilatroPacket request = new MilatroPacket(EventType.CHECK_EXIST_CALL);
                    RequestHelper.putRequestIds(requestId, request, "requestId", "callId", callId);
                    RequestDispatcher messageHandler = client.messageHandler;
                    // With no message handler this tick's request is not sent, but its callback
                    // stays registered and the next tick tries again.
                    if (messageHandler != null) {
                        messageHandler.enqueue(request);
                    }
                }
            }, existCheckPeriod, existCheckPeriod);
        }
    }

    /**
     * Picks Camera2Enumerator when the device supports it and Camera1Enumerator otherwise, then
     * keeps the first front-facing and the first back-facing name. For a device listing one back
     * camera and then one front camera, rearCameraName gets the first, frontCameraName the second,
     * and hasCamera becomes true. A device with only a front camera leaves rearCameraName empty
     * and hasCamera false.
     */
    public final void setupCameras() {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames.length > 0) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    rearCameraName = deviceName;
                    break;
                }
            }
        }
        // Both names must be non-blank; a single camera is not enough to enable the no-argument
        // switch.
        hasCamera = !AppUtils.isBlank(frontCameraName) && !AppUtils.isBlank(rearCameraName);
    }

    public final MilatroClient getClient() {
        return client;
    }

    public final Context getContext() {
        return context;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Checks permissions on the caller's thread and reports a failure to both listener and
     * callListener without sending anything. The connection check and the CALL_START request then
     * run on the client executor.
     */
    public void makeCall(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        // Holds whether the needed permissions are granted: RECORD_AUDIO for any call, and CAMERA
        // as well when videoCall is true.
        boolean isVideo = false;
        if (videoCall) {
            isVideo = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        } else {
            isVideo = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        if (!isVideo) {
            if (listener != null) {
                ErrorDispatcher.dispatch(-1, "Permission is not granted", listener);
            }
            if (callListener != null) {
                callListener.onError(MilatroCall.this, -1, "Permission is not granted");
            }
            return;
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // When the client is not yet connected, only callListener hears of it; the
                // StatusListener is neither called nor registered.
                if (!client.isAlreadyConnected()) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                synchronized (RequestRegistry.lock) {
                    // Stored in the field as well, so the same id keys the listener,
                    // callsByNumericId and the packet.
                    requestId = ++RequestRegistry.lastRequestId;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                // The call is indexed by request id here because the outgoing constructor leaves
                // callId null.
                client.callsByNumericId.put(requestId, MilatroCall.this);
                MilatroPacket request = new MilatroPacket(EventType.CALL_START);
                request.put("requestId", requestId);
                request.put("toNumber", getTo());
                request.put("fromNumber", getFrom());
                request.put("video", isVideoCall());
                if (custom != null) {
                    request.put("custom", custom);
                }
                // Read once into a local so that the null check and the enqueue use the same
                // handler. With no handler the request is not sent, although the listener and the
                // call stay registered under its id.
                RequestDispatcher messageHandler = client.messageHandler;
                if (messageHandler != null) {
                    messageHandler.enqueue(request);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike makeCall. The sequence goes into "digits" as given, with
     * no validation here.
     */
    public void sendDTMF(final String sequence, final StatusListener statusListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        final int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (statusListener != null) {
            RequestRegistry.statusListeners.put(requestId, statusListener);
        }
        MilatroPacket request = new MilatroPacket(EventType.CALL_DTMF);
        RequestHelper.putRequestIds(requestId, request, "requestId", "callId", callId);
        request.put("digits", sequence);
        RequestDispatcher messageHandler = client.messageHandler;
        if (messageHandler != null) {
            messageHandler.enqueue(request);
        }
    }

    /**
     * Follows the same request pattern as sendDTMF and carries the caller's JSONObject under
     * "info".
     */
    public void sendCallInfo(final JSONObject callInfo, final StatusListener statusListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        final int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (statusListener != null) {
            RequestRegistry.statusListeners.put(requestId, statusListener);
        }
        MilatroPacket request = new MilatroPacket(EventType.CALL_INFO);
        RequestHelper.putRequestIds(requestId, request, "requestId", "callId", callId);
        request.put("info", callInfo);
        RequestDispatcher messageHandler = client.messageHandler;
        if (messageHandler != null) {
            messageHandler.enqueue(request);
        }
    }

    /**
     * Runs on the client executor. The server is told only when callId is set, the call was not
     * answered elsewhere, and callStatus is not 486, 603 or 487. Because this method ends by
     * setting 487, a second hangup sends nothing and its listener is not called. Whether or not a
     * request is sent, it marks the call ENDED, flushes stats and calls cleanUp(true).
     */
    public void hangup(final StatusListener statusListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                if (callId != null && !answeredElsewhere &&
                        callStatus != 486 && callStatus != 603 && callStatus != 487) {
                    final int requestId;
                    synchronized (RequestRegistry.lock) {
                        requestId = ++RequestRegistry.lastRequestId;
                        // The id is also stored in the field while the lock is held; the CALL_STOP
                        // or call-state request below reads it from there.
                        MilatroCall.this.requestId = requestId;
                    }
                    // A wrapper is registered even when statusListener is null, so the reply for
                    // this id finds an entry. It forwards to statusListener only when one was
                    // given.
                    RequestRegistry.statusListeners.put(requestId, new StatusListener() {
                        @Override
                        public void onError(MilatroError error) {
                            super.onError(error);
                            if (statusListener != null) {
                                statusListener.onError(error);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            if (statusListener != null) {
                                statusListener.onSuccess();
                            }
                        }
                    });
                    // callListener hears ENDED at once, before the request is sent and without
                    // waiting for the server.
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                    }
                    // An outgoing call, or an incoming one already answered (status 200 or 1000),
                    // is stopped with CALL_STOP. Any other incoming call, such as one at 0 or 180,
                    // is declined with call state 486, as reject does. For example, an incoming
                    // call after ringing() has status 180 and takes the second branch.
                    if (outgoing || callStatus == 1000 || callStatus == 200) {
                        MilatroPacket request = new MilatroPacket(EventType.CALL_STOP);
                        RequestHelper.putRequestIds(MilatroCall.this.requestId, request, "requestId", "callId", callId);
                        RequestDispatcher messageHandler = client.messageHandler;
                        if (messageHandler != null) {
                            messageHandler.enqueue(request);
                        }
                    } else {
                        ChatRequests.sendCallState(client, MilatroCall.this.requestId, callId, 486);
                    }
                }
                // Set only after the checks above, which must see the earlier status. A later
                // hangup then finds 487 and sends no request.
                callStatus = 487;
                signalingState = SignalingState.ENDED;
                // Stats are flushed before cleanUp, whose own flush then finds the buffer empty.
                flushStats();
                cleanUp(true);
            }
        });
    }

    /**
     * Handles permissions the same way as makeCall. On the executor it refuses when the client is
     * not connected, the call was answered elsewhere, or it is already ENDED. Otherwise it builds
     * the media session, reports status 200, applies buffered signaling and starts the timers.
     */
    public void answer(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        boolean isVideo = false;
        if (videoCall) {
            isVideo = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        } else {
            isVideo = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        if (!isVideo) {
            if (listener != null) {
                ErrorDispatcher.dispatch(-1, "Permission is not granted", listener);
            }
            if (callListener != null) {
                callListener.onError(MilatroCall.this, -1, "Permission is not granted");
            }
            return;
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!client.isAlreadyConnected()) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                if (answeredElsewhere) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -2, "This call is answered from another device.");
                    }
                    return;
                }
                if (signalingState == SignalingState.ENDED) {
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                    }
                    return;
                }
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                // The incoming call's original request, stored by the client under callId; without
                // it no CallMediaSession is created here.
                MilatroPacket msg = client.pendingRequests.get(callId);
                if (msg != null) {
                    try {
                        // parseBody runs before any field is read. If any step throws
                        // JSONException, it is printed and the steps after this block still run.
                        msg.parseBody();
                        boolean fromInternal = msg.getBoolean("fromInternal");
                        JSONArray iceServers = (JSONArray) msg.get("iceServers");
                        LinkedList<IceServer> iceServersArrayList = new LinkedList<IceServer>();
                        for (int i = 0; i < iceServers.length(); i++) {
                            JSONObject jsonObject = iceServers.getJSONObject(i);
                            // "urls" must be present, since getString throws without it; username
                            // and credential use optString and tolerate a missing key.
                            IceServer server = new IceServer(jsonObject.getString("urls"), jsonObject.optString("username"), jsonObject.optString("credential"));
                            iceServersArrayList.add(server);
                        }
                        // A false fromInternal makes isPhoneToAppCall return true.
                        phoneToAppCallFlag = !fromInternal;
                        // The session reports its SDP, candidates, streams and ICE state back
                        // through signalingListener.
                        rtcSession = new CallMediaSession(MilatroCall.this, iceServersArrayList, signalingListener);
                        rtcSession.startCall(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Status and state change before the server's reply, so hold and transfer become
                // available right away.
                callStatus = 200;
                signalingState = SignalingState.ANSWERED;
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                // Sent after the listener is registered, so the reply for this id finds it.
                ChatRequests.sendCallState(client, requestId, callId, 200);
                if (callListener != null) {
                    callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting", -1, "");
                }

                // The key joins callId and peerDeviceId; for example, "c1" and "d2" give "c1d2". A
                // null peerDeviceId joins as the text "null".
                String key = callId + peerDeviceId;
                SdpMessage sdpMsg = client.sdpSignals.get(key);
                // A remote description buffered in client.sdpSignals is applied now and removed
                // from the map only if its JSON parses.
                if (sdpMsg != null) {
                    try {
                        JSONObject sdpBody = new JSONObject(sdpMsg.data);
                        rtcSession.setRemoteDescription(MilatroCall.this, sdpBody);
                        client.sdpSignals.remove(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Candidates are drained only once the local description is set. A candidate that
                // fails to parse is printed and skipped, and the rest are still added.
                if (localDescriptionSet) {
                    LinkedBlockingQueue<SdpMessage> queue = client.pendingSignals.get(key);
                    if (queue != null) {
                        while (!queue.isEmpty()) {
                            SdpMessage pendingCandidate = queue.poll();
                            try {
                                JSONObject body = new JSONObject(pendingCandidate.data);
                                rtcSession.addIceCandidate(body);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Any earlier status timer is cancelled so repeated answers do not leave two tasks
                // running. The new task fires at once and then every 1000 ms.
                if (!p2p) {
                    if (callStatusTimer != null) {
                        callStatusTimer.cancel();
                    }
                    callStatusTimer = new Timer();
                    statusTask = new CallStatusTask(MilatroCall.this);
                    callStatusTimer.schedule(statusTask, 0, 1000);
                }

                // A new buffer drops any samples not yet flushed; sampling starts at once and
                // repeats every 3000 ms.
                statsBuffer = new JSONArray();
                if (statsTimer != null) {
                    statsTimer.cancel();
                }
                statsTimer = new Timer();
                statsTimerTask = new StatsSamplingTask(MilatroCall.this);
                statsTimer.schedule(statsTimerTask, 0, 3000);
            }
        });
    }

    /**
     * Works on voice calls only, and only once status is 200 or 1000. Runs on the caller's thread
     * and sets onHold without waiting for the reply.
     */
    public void hold(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        if (videoCall) {
            ErrorDispatcher.dispatch(-1, "Only can hold a voice call.", listener);
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            ErrorDispatcher.dispatch(-2, "Call not answered.", listener);
            return;
        }
        final int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket request = new MilatroPacket(EventType.HOLD);
        RequestHelper.putRequestIds(requestId, request, "requestId", "callId", callId);
        request.put("hold", Boolean.TRUE);
        RequestDispatcher messageHandler = client.messageHandler;
        if (messageHandler != null) {
            messageHandler.enqueue(request);
        }
        onHold = true;
    }

    /**
     * Mirrors hold: it sends hold false and clears onHold.
     */
    public void unHold(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        if (videoCall) {
            ErrorDispatcher.dispatch(-1, "Only can unhold a voice call.", listener);
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            ErrorDispatcher.dispatch(-2, "Call not answered.", listener);
            return;
        }
        final int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket request = new MilatroPacket(EventType.HOLD);
        RequestHelper.putRequestIds(requestId, request, "requestId", "callId", callId);
        request.put("hold", Boolean.FALSE);
        RequestDispatcher messageHandler = client.messageHandler;
        if (messageHandler != null) {
            messageHandler.enqueue(request);
        }
        onHold = false;
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * The flag is stored on the client executor even when there is no session yet, so onAddStream
     * can apply it later. With a session, a MuteTask applies it on CallMediaSession's executor.
     */
    public void mute(final boolean mute) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall.this.mute = mute;
                if (rtcSession != null) {
                    CallMediaSession.executor.execute(new MuteTask(rtcSession, mute));
                }
            }
        });
    }

    /**
     * With a video track, this only toggles the track. With no track, enabling renegotiates, the
     * same call resumeVideo makes, and disabling does nothing.
     */
    public void enableVideo(final boolean enable) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcSession != null) {
                    if (rtcSession.videoTrack != null) {
                        rtcSession.videoTrack.setEnabled(enable);
                    } else if (enable) {
                        rtcSession.renegotiate(true, true);
                    }
                }
            }
        });
    }

    /**
     * Requires both cameras. Otherwise the error names which camera is missing and no switch is
     * queued.
     */
    public void switchCamera(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        if (hasCamera) {
            client.executor.execute(new SwitchCameraTask(this, listener));
        } else if (AppUtils.isBlank(frontCameraName) && AppUtils.isBlank(rearCameraName)) {
            ErrorDispatcher.dispatch(-1, "The device does not have any cameras", listener);
        } else if (AppUtils.isBlank(rearCameraName)) {
            ErrorDispatcher.dispatch(-1, "The device does not have a rear camera", listener);
        } else if (AppUtils.isBlank(frontCameraName)) {
            ErrorDispatcher.dispatch(-1, "The device does not have a front camera", listener);
        }
    }

    /**
     * Switches the shared capturer to the named device without checking hasCamera or changing
     * useRearCamera. Nothing is reported when there is no session or capturer.
     */
    public void switchCamera(final StatusListener listener, final String deviceName) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcSession != null) {
                    CameraVideoCapturer cameraCapturer = CallMediaSession.cameraCapturer;
                    if (cameraCapturer != null) {
                        cameraCapturer.switchCamera(new CameraSwitchListener(listener), deviceName);
                    }
                }
            }
        });
    }

    /**
     * The listener is not called when there is no session; otherwise a CallStatsTask holding the
     * listener runs on CallMediaSession's executor.
     */
    public void getStats(final CallStatsListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcSession != null) {
                    CallMediaSession.executor.execute(new CallStatsTask(rtcSession, listener));
                }
            }
        });
    }

    /**
     * Uses SCALE_ASPECT_FIT and no renderer events by default.
     */
    public void renderLocalView(boolean overlay) {
        renderLocalView(overlay, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderLocalView(boolean overlay, RendererCommon.ScalingType scalingType) {
        renderLocalView(overlay, scalingType, null);
    }

    public void renderLocalView(boolean overlay, RendererCommon.RendererEvents rendererEvents) {
        renderLocalView(overlay, RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    /**
     * Does nothing unless the local stream has a video track. The view is released and
     * reinitialised on each call so it takes the current eglContext and events, and a null
     * scalingType keeps the view's existing scaling. The local preview is mirrored and fed from
     * the first video track.
     */
    public void renderLocalView(boolean overlay, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            SurfaceViewRenderer localView = getLocalView();
            localView.release();
            localView.init(eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_BALANCED:
                        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    case SCALE_ASPECT_FILL:
                        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_FIT:
                        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                }
            }
            localView.setMirror(true);
            localView.setZOrderMediaOverlay(overlay);
            localView.setEnableHardwareScaler(true);
            localStream.videoTracks.get(0).addSink(localView);
        }
    }

    /**
     * Creates the renderer on first use and returns the same one until cleanUp clears it.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localView == null) {
            localView = new SurfaceViewRenderer(context);
        }
        return localView;
    }

    public void renderRemoteView(boolean overlay) {
        renderRemoteView(overlay, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderRemoteView(boolean overlay, RendererCommon.ScalingType scalingType) {
        renderRemoteView(overlay, scalingType, null);
    }

    public void renderRemoteView(boolean overlay, RendererCommon.RendererEvents rendererEvents) {
        renderRemoteView(overlay, RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    /**
     * Takes the same steps as renderLocalView for the remote stream's first video track, without
     * mirroring.
     */
    public void renderRemoteView(boolean overlay, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            SurfaceViewRenderer remoteView = getRemoteView();
            remoteView.release();
            remoteView.init(eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_BALANCED:
                        remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    case SCALE_ASPECT_FILL:
                        remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_FIT:
                        remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                }
            }
            remoteView.setMirror(false);
            remoteView.setZOrderMediaOverlay(overlay);
            remoteView.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(remoteView);
        }
    }

    /**
     * Created on first use and kept until cleanUp releases and clears it.
     */
    public SurfaceViewRenderer getRemoteView() {
        if (remoteView == null) {
            remoteView = new SurfaceViewRenderer(context);
        }
        return remoteView;
    }

    /**
     * The assignment is queued on the client executor, so tasks queued earlier still see the
     * previous listener.
     */
    public void setCallListener(final MilatroCallListener callListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall.this.callListener = callListener;
            }
        });
    }

    public SignalingState getState() {
        return signalingState;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public boolean isP2P() {
        return p2p;
    }

    /**
     * Sends call state 180 on the executor and only then sets callStatus to 180.
     */
    public void ringing(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                ChatRequests.sendCallState(client, requestId, callId, 180);
                callStatus = 180;
            }
        });

    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    public boolean isPhoneToAppCall() {
        return phoneToAppCallFlag;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Allowed once the call is answered (status 200 or 1000). Both ends are sent as external
     * numbers whose alias repeats the number, and the request is built on the caller's thread.
     */
    public void transferToPhone(String fromNumber, String toNumber, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        if (callStatus != 200 && callStatus != 1000) {
            ErrorDispatcher.dispatch(-2, "Call not answered.", listener);
            return;
        }
        final int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket request = new MilatroPacket(EventType.TRANSFER_CALL);
        request.put("requestId", requestId);
        request.put("callId", callId);
        JSONObject fromObject = new JSONObject();
        try {
            fromObject.put("number", fromNumber);
            fromObject.put("type", "external");
            fromObject.put("alias", fromNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("from", fromObject);
        JSONObject toObject = new JSONObject();
        try {
            toObject.put("number", toNumber);
            toObject.put("type", "external");
            toObject.put("alias", toNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("to", toObject);
        RequestDispatcher messageHandler = client.messageHandler;
        if (messageHandler != null) {
            messageHandler.enqueue(request);
        }
    }

    /**
     * Works like transferToPhone but sends only the target, typed internal, with the user id as
     * both number and alias.
     */
    public void transferToUserId(String toUserId, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        if (callStatus != 200 && callStatus != 1000) {
            ErrorDispatcher.dispatch(-2, "Call not answered.", listener);
            return;
        }
        final int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket request = new MilatroPacket(EventType.TRANSFER_CALL);
        request.put("requestId", requestId);
        request.put("callId", callId);
        JSONObject toObject = new JSONObject();
        try {
            toObject.put("number", toUserId);
            toObject.put("type", "internal");
            toObject.put("alias", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("to", toObject);
        RequestDispatcher messageHandler = client.messageHandler;
        if (messageHandler != null) {
            messageHandler.enqueue(request);
        }
    }

    /**
     * Renegotiates with the same flags as enableVideo(true) uses without a video track, whether or
     * not a track exists.
     */
    public void resumeVideo() {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcSession != null) {
                    rtcSession.renegotiate(true, true);
                }
            }
        });
    }

    /**
     * Only stores the listener on the current session; with no session the listener is dropped.
     */
    public void snapShot(CallbackListener<Bitmap> snapshotListener) {
        if (rtcSession != null) {
            rtcSession.snapshotListener = snapshotListener;
        }
    }

    /**
     * Sends call state 486 and tears the call down on the executor without waiting for the reply.
     * callListener hears ENDED only when the reply succeeds.
     */
    public void reject(final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                RequestRegistry.statusListeners.put(requestId, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                        }
                    }

                    @Override
                    public void onError(MilatroError error) {
                        super.onError(error);
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                });
                ChatRequests.sendCallState(client, requestId, callId, 486);
                cleanUp(true);
            }
        });
    }

    /**
     * Appends this call's samples to the stored "stats" history, reports them, then empties the
     * buffer. It returns early when there is no data or no callId.
     */
    public final void flushStats() {
        if (statsBuffer == null || statsBuffer.length() == 0 || callId == null) return;
        // getInstance is called before the static getString and editor are used.
        SettingsStore.getInstance(context);
        String persistedStats = SettingsStore.getString("stats");
        try {
            JSONObject obj = new JSONObject();
            obj.put(callId, statsBuffer);
            JSONArray callStats = null;
            // The stored history is a JSON array with one object per flushed call, each mapping
            // callId to its samples; a history of two entries becomes three after this flush.
            if (persistedStats != null && persistedStats.length() > 0) {
                callStats = new JSONArray(persistedStats);
                callStats.put(obj);
            } else {
                callStats = new JSONArray();
                callStats.put(obj);
            }
            SettingsStore.getInstance(context);
            SettingsStore.editor.putString("stats", callStats.toString());
            SettingsStore.editor.commit();
            // Up to 60 samples go out in a single report.
            if (statsBuffer.length() <= 60) {
                AppUtils.reportStats(context, client.accessToken, callId, client.deviceId, statsBuffer);
            } else {
                // Report in chunks of about 60 samples
                JSONArray partialStats = new JSONArray();
                for (int i = 0; i < statsBuffer.length(); i++) {
                    JSONObject stats = statsBuffer.getJSONObject(i);
                    partialStats.put(stats);
                    // Each piece closes after 60 samples, and the last holds whatever is left. For
                    // 150 samples that gives 60, 60 and 30.
                    if ((i + 1) % 60 == 0 || i == statsBuffer.length() - 1) {
                        AppUtils.reportStats(context, client.accessToken, callId, client.deviceId, partialStats);
                        partialStats = new JSONArray();
                    }
                }
            }
            // Reported samples leave the buffer, so a later flush does not store them again.
            statsBuffer = new JSONArray();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed to the CallMediaSession built in answer. Its callbacks turn local signaling into
     * packets and update this call's streams and status.
     */
    public CallMediaSession.CallSessionListener signalingListener = new CallMediaSession.CallSessionListener() {

        @Override
        public void onSdpCreated(SessionDescriptionData sdp) {
            // Each SDP gets a new request id with no listener registered. sdp.type values 1, 3 and
            // 2 map to offer, answer and pranswer, and any other value leaves "type" out of data.
            try {
                JSONObject data = new JSONObject();
                data.put("sdp", sdp.description);
                if (sdp.type == 1) {
                    data.put("type", "offer");
                } else if (sdp.type == 3) {
                    data.put("type", "answer");
                } else if (sdp.type == 2) {
                    data.put("type", "pranswer");
                }
                MilatroPacket request = new MilatroPacket(EventType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                request.put("data", data);
                synchronized (RequestRegistry.lock) {
                    request.put("requestId", ++RequestRegistry.lastRequestId);
                }
                request.put("type", "sdp");
                client.messageHandler.enqueue(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCallStateChanged(IceCandidateData ice) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdpMid", ice.sdpMid);
                data.put("sdpMLineIndex", ice.sdpMLineIndex);
                data.put("candidate", ice.sdp);
                MilatroPacket request = new MilatroPacket(EventType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                synchronized (RequestRegistry.lock) {
                    request.put("requestId", ++RequestRegistry.lastRequestId);
                }
                request.put("type", "candidate");
                request.put("data", data);
                // Below status 1000 the candidate is queued regardless; from 1000 on it is queued
                // only while client.isConnected() is true and is dropped otherwise. For example,
                // status 200 sends it, while status 1000 with the client disconnected drops it.
                if (callStatus < 1000) {
                    client.messageHandler.enqueue(request);
                } else if (client.isConnected()) {
                    client.messageHandler.enqueue(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Stores the stream and notifies the listener, then reapplies the stored mute flag so
            // a mute set before media arrived takes effect on the new session.
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }

            CallMediaSession.executor.execute(new MuteTask(rtcSession, mute));
        }

        @Override
        public void onIceStateChanged(IceState state) {
            // Only 200 is raised to 1000; a call at any other status keeps it, though callListener
            // still hears CONNECTED.
            if (state == IceState.CONNECTED) {
                if (callStatus == 200) {
                    callStatus = 1000;
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);

                }
            }
            if (state == IceState.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }
    };

    /**
     * Cancels every timer first so no periodic task fires during teardown; the client null check
     * comes after that. With removeCall false, the call stays in callsByStringId while its
     * signaling buffers and pending request are dropped. Media objects are disposed only if the
     * session had started, and because several are static fields, they are released for every
     * CallMediaSession.
     */
    public final void cleanUp(boolean removeCall) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (statusTask != null) {
            statusTask.cancel();
            statusTask = null;
        }
        if (callStatusTimer != null) {
            callStatusTimer.cancel();
            callStatusTimer = null;
        }
        if (statsTimerTask != null) {
            statsTimerTask.cancel();
            statsTimerTask = null;
        }
        if (existCheckTimer != null) {
            existCheckTimer.cancel();
            existCheckTimer = null;
        }
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (callId != null) {
            if (peerDeviceId != null && peerDeviceId.length() > 0) {
                String key = callId + peerDeviceId;
                client.sdpSignals.remove(key);
                client.pendingSignals.remove(key);
            }
            client.pendingRequests.remove(callId);
            if (removeCall) {
                client.callsByStringId.remove(callId);
            }
        }
        if (rtcSession != null) {
            if (rtcSession.started) {
                rtcSession.started = false;
                // The peer connection is disposed before the sources, capturer and factory it was
                // built from.
                if (rtcSession.peerConnection != null) {
                    rtcSession.peerConnection.dispose();
                    rtcSession.peerConnection = null;
                }
                if (CallMediaSession.audioSource != null) {
                    CallMediaSession.audioSource.dispose();
                    CallMediaSession.audioSource = null;
                }
                if (CallMediaSession.cameraCapturer != null) {
                    try {
                        // An interrupted stopCapture is rethrown as RuntimeException, which skips
                        // the remaining disposal, the view release and the final stats flush
                        // below.
                        CallMediaSession.cameraCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    CallMediaSession.cameraCapturer.dispose();
                    CallMediaSession.cameraCapturer = null;
                }
                if (CallMediaSession.videoSource != null) {
                    CallMediaSession.videoSource.dispose();
                    CallMediaSession.videoSource = null;
                }
                if (rtcSession.surfaceTextureHelper != null) {
                    rtcSession.surfaceTextureHelper.dispose();
                    rtcSession.surfaceTextureHelper = null;
                }
                if (CallMediaSession.peerConnectionFactory != null) {
                    CallMediaSession.peerConnectionFactory.dispose();
                    CallMediaSession.peerConnectionFactory = null;
                }
                if (CallMediaSession.eglBase != null) {
                    CallMediaSession.eglBase.release();
                    CallMediaSession.eglBase = null;
                }
                // Only the static context in CallMediaSession is cleared; this call's own
                // eglContext field keeps its value.
                CallMediaSession.eglContext = null;
            }
            rtcSession = null;
        }
        // All four renderers are released and cleared, so a later render call creates fresh ones.
        if (localView != null) {
            localView.release();
            localView = null;
        }
        if (localView2 != null) {
            localView2.release();
            localView2 = null;
        }
        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }
        if (remoteView2 != null) {
            remoteView2.release();
            remoteView2 = null;
        }
        // Runs after the views are released; after hangup's own flush the buffer is empty.
        flushStats();
    }

    public TextureViewRenderer getLocalView2() {
        if (localView2 == null) {
            localView2 = new TextureViewRenderer(context);
        }
        return localView2;
    }

    public void renderLocalView2() {
        renderLocalView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderLocalView2(RendererCommon.RendererEvents rendererEvents) {
        renderLocalView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderLocalView2(RendererCommon.ScalingType scalingType) {
        renderLocalView2(scalingType, null);
    }

    /**
     * Works like renderLocalView for the TextureView renderer, without the z-order overlay
     * setting.
     */
    public void renderLocalView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            TextureViewRenderer localView2 = getLocalView2();
            localView2.release();
            localView2.init(eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_BALANCED:
                        localView2.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    case SCALE_ASPECT_FILL:
                        localView2.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_FIT:
                        localView2.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                }
            }
            localView2.setMirror(true);
            localView2.setEnableHardwareScaler(true);
            localStream.videoTracks.get(0).addSink(localView2);
        }
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteView2 == null) {
            remoteView2 = new TextureViewRenderer(context);
        }
        return remoteView2;
    }

    public void renderRemoteView2() {
        renderRemoteView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderRemoteView2(RendererCommon.RendererEvents rendererEvents) {
        renderRemoteView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderRemoteView2(RendererCommon.ScalingType scalingType) {
        renderRemoteView2(scalingType, null);
    }

    /**
     * The remote counterpart of renderLocalView2: it takes the first remote video track and does
     * not mirror.
     */
    public void renderRemoteView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            TextureViewRenderer remoteView2 = getRemoteView2();
            remoteView2.release();
            remoteView2.init(eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_BALANCED:
                        remoteView2.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    case SCALE_ASPECT_FILL:
                        remoteView2.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_FIT:
                        remoteView2.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                }
            }
            remoteView2.setMirror(false);
            remoteView2.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(remoteView2);
        }
    }

    /**
     * Each state carries a fixed numeric value from 0 to 4, stored as a short and returned by
     * getValue.
     */
    public enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        private final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * CONNECTED is 0 and DISCONNECTED is 1; onIceStateChanged reports them from the matching ICE
     * states.
     */
    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * A plain data holder handed to CallStatsListener.onCallStats; its fields are public and carry
     * no checks.
     */
    public static class MilatroCallStats {
        public int callBytesReceived;
        public int callPacketsReceived;
        public int callPacketsLost;
        public int videoBytesReceived;
        public int videoPacketsReceived;
        public int videoPacketsLost;
        public long timeStamp;
    }

    /**
     * In this file, makeCall and answer report permission errors on the caller's thread. The other
     * notifications come from tasks on the client executor, from reply callbacks, or from
     * signalingListener.
     */
    public interface MilatroCallListener {
        void onError(MilatroCall milatroCall, int code, String desc);

        void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState signalingState, String desc);

        void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onMediaStateChange(MilatroCall milatroCall, MediaState mediaState);

        void onLocalStream(MilatroCall milatroCall);

        void onRemoteStream(MilatroCall milatroCall);

        void onCallInfo(MilatroCall milatroCall, JSONObject info);
    }

    /**
     * Receives the result of getStats; it is not called when the call has no session.
     */
    public interface CallStatsListener {
        void onCallStats(MilatroCallStats statsReport);
    }
}
