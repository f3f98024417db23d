/*
 * Builds and drives the WebRTC side of one call. The constructor only stores the call, its
 * context, the ICE server list and a listener. startCall then sets up the factory, the local
 * audio, optional camera video and the peer connection. setRemoteDescription, addIceCandidate and
 * renegotiate all act on that peer connection, so startCall has to run before any of them. The
 * factory, EGL context, capturer, sources and executor are static, so every instance shares them
 * and the latest startCall or renegotiate replaces them. Results of setting a description come
 * back through SdpResultObserver and LocalSdpObserver, which are both built around the call.
 */
package com.milatro.call;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.AppUtils;
import unnamed.ConstraintsUtil;
import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.LocalSdpObserver;
import unnamed.SessionDescriptionData;

public final class CallMediaSession {

    /**
     * The owning call, which supplies the context, the client executor, the quality level, the
     * mute and video flags and the listener that receives the local stream.
     */
    public MilatroCall call;

    /**
     * Created in startCall and reused by renegotiate to build the replacement stream and tracks,
     * so renegotiate depends on a prior startCall.
     */
    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    /**
     * Shared by the encoder and decoder factories and by the capture texture helper, and copied
     * into call.eglContext.
     */
    public static EglBase.Context eglContext;
    /**
     * The capturer that is running now. renegotiate stops and disposes it before opening the
     * camera again.
     */
    public static CameraVideoCapturer cameraCapturer;
    public static VideoSource videoSource;
    public static AudioSource audioSource;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    /**
     * Replaced on each renegotiate. call.localStream is reassigned every time so that the call
     * holds the current instance.
     */
    public MediaStream localStream;
    public PeerConnection peerConnection;

    /**
     * Non-null only while this session has a camera capture running. renegotiate uses it as the
     * signal that there is a capture to stop.
     */
    public SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Static and assigned in the constructor from the client's executor. SdpResultObserver posts
     * offer tasks to it.
     */
    public static ScheduledExecutorService executor;

    /**
     * While this is set, the next captured frame is turned into a bitmap and delivered to it once,
     * and then it is cleared.
     */
    public CallbackListener<Bitmap> snapshotListener;
    /**
     * Marks a snapshot as in progress, so frames that arrive during the conversion return early
     * instead of starting a second snapshot.
     */
    public VideoFrame pendingFrame;

    /**
     * Read by SdpResultObserver when setting the local description succeeds. It is not assigned in
     * this class.
     */
    public SessionDescription localDescription;
    public MediaConstraints offerConstraints;

    public Context context;

    public boolean started = false;

    /**
     * Turned into PeerConnection.IceServer entries in startCall. An empty list gives a
     * configuration with no ICE servers.
     */
    public LinkedList<IceServer> iceServers;

    /**
     * Receives the local SDP from SdpResultObserver once setting the local description succeeds.
     */
    public CallSessionListener listener = null;

    public boolean ready = false;

    /**
     * Creates no WebRTC objects here, but it does overwrite the static executor for all sessions.
     */
    public CallMediaSession(MilatroCall call, LinkedList<IceServer> iceServers, CallSessionListener listener) {
        this.call = call;
        this.context = call.getContext();
        this.listener = listener;
        this.iceServers = iceServers;
        executor = this.call.getClient().getExecutor();
    }

    /**
     * onSdpCreated receives kind 1, 2 or 3 for an offer, pranswer or answer, as mapped in
     * SdpResultObserver.
     */
    public interface CallSessionListener {
        void onSdpCreated(SessionDescriptionData sdp);

        void onCallStateChanged(IceCandidateData iceCandidate);

        enum IceState {
            NEW,
            CHECKING,
            CONNECTED,
            COMPLETED,
            FAILED,
            DISCONNECTED,
            CLOSED
        }

        void onIceStateChanged(IceState newState);

        void onAddStream(MediaStream mediaStream);
    }

    /**
     * Builds everything in a fixed order: factory, audio, optional video, local-stream callback,
     * peer connection, then the optional offer. With createOffer true this side makes the offer.
     * With false it waits for the remote offer to arrive through setRemoteDescription.
     */
    public final void startCall(boolean createOffer) {
        started = true;

        boolean needVideo = call.isVideoCall();

        // The factory can only be built after initialize has run.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());

        eglBase = EglBase.create();
        eglContext = CallMediaSession.eglBase.getEglBaseContext();
        // In the WebRTC API the two false flags turn off the Intel VP8 encoder and H.264 High
        // Profile.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglContext);
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();

        // Every audio processing option is passed as a mandatory constraint, and audio mirroring
        // is explicitly turned off.
        MediaConstraints audioConstraints = new MediaConstraints();
        ConstraintsUtil.add("googEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintsUtil.add("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintsUtil.add("googAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintsUtil.add("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintsUtil.add("googHighpassFilter", "true", audioConstraints.mandatory);
        ConstraintsUtil.add("googNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintsUtil.add("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintsUtil.add("googAudioMirroring", "false", audioConstraints.mandatory);

        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        // The suffix is the current time in milliseconds, so ids from repeated calls differ as
        // long as they are made in different milliseconds.
        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        String audioTrackId = "ARDAMSa0" + System.currentTimeMillis();
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId, audioSource);
        audioTrack.setEnabled(true);
        localStream.addTrack(audioTrack);

        // createVideoCapture returns null when no camera yields a capturer; the call then has
        // audio only.
        CameraVideoCapturer capturer = needVideo ? CallMediaSession.this.createVideoCapture(context) : null;
        if (capturer != null) {
            cameraCapturer = capturer;
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);

            videoSource = peerConnectionFactory.createVideoSource(cameraCapturer.isScreencast());
            // Quality 0 gives 800x480, 1 gives 1280x720 and 2 gives 1920x1080. Any other value
            // keeps the 800x480 default.
            int width = 800;
            int height = 480;

            switch (call.quality) {
                case 0:
                    width = 800;
                    height = 480;
                    break;
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }

            // Passes every event on to the video source and also taps each frame for a pending
            // snapshot request.
            CapturerObserver capturerObserver = new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean b) {
                    videoSource.getCapturerObserver().onCapturerStarted(b);
                }

                @Override
                public void onCapturerStopped() {
                    videoSource.getCapturerObserver().onCapturerStopped();
                }

                @Override
                public void onFrameCaptured(VideoFrame videoFrame) {
                    videoSource.getCapturerObserver().onFrameCaptured(videoFrame);

                    if (snapshotListener != null) {
                        // A snapshot that is already being converted causes this frame to be
                        // ignored for snapshot purposes. It still reaches the video source above.
                        if (pendingFrame != null)
                            return;
                        else
                            pendingFrame = videoFrame;

                        Bitmap bitmap = AppUtils.videoFrameToBitmap(videoFrame);

                        // A newly created bitmap of the same size and config has all-zero pixels.
                        // If sameAs returns true, the frame converted to a fully transparent image
                        // and the request is reported as an error.
                        Bitmap transparent = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                        if (bitmap.sameAs(transparent)) {
                            snapshotListener.onError(new MilatroError(1, "Snapshot false"));
                        } else {
                            snapshotListener.onSuccess(bitmap);
                        }

                        // Clearing both fields means each request gets exactly one callback,
                        // either success or error.
                        snapshotListener = null;
                        pendingFrame = null;
                    }
                }
            };

            cameraCapturer.initialize(surfaceTextureHelper, context, capturerObserver);
            // Captures at the width and height picked by quality, at 30 frames per second.
            cameraCapturer.startCapture(width, height, 30);

            String videoTrackId = "ARDAMSv0" + System.currentTimeMillis();
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);
            // call.eglContext is set here only when video is captured. renegotiate sets it
            // unconditionally.
            call.eglContext = eglContext;
        }

        call.localStream = localStream;

        // The listener gets the local stream before the peer connection exists.
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        // The true flag together with the call is passed to the observer that handles the offer
        // created below.
        LocalSdpObserver localSdpObserver = new LocalSdpObserver(true, call);
        PeerObserver peerObserver = new PeerObserver(this.call);

        LinkedList<PeerConnection.IceServer> peerIceServers = new LinkedList<>();
        // Each entry keeps its url, username and password as they are.
        for (IceServer iceServer : iceServers) {
            PeerConnection.IceServer peerIceServer = new PeerConnection.IceServer(iceServer.url, iceServer.username, iceServer.password);
            peerIceServers.add(peerIceServer);
        }

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(peerIceServers);

        // App-to-phone calls use MAXCOMPAT bundling, and all other calls use BALANCED.
        if (call.isAppToPhoneCall()) {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        // The configuration requires RTCP multiplexing, keeps gathering candidates as the network
        // changes, uses Plan B SDP and gathers no TCP candidates.
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        this.peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, peerObserver);
        // peerConnectionCreated is set right after the connection is created and before the stream
        // is added.
        this.call.peerConnectionCreated = true;
        // Plan B semantics let the whole local stream be added with addStream rather than one
        // track at a time.
        peerConnection.addStream(localStream);

        if (createOffer) {
            // The offer always asks to receive audio, and asks to receive video only when this is
            // a video call.
            offerConstraints = new MediaConstraints();
            ConstraintsUtil.add("OfferToReceiveAudio", "true", offerConstraints.mandatory);
            if (needVideo) {
                ConstraintsUtil.add("OfferToReceiveVideo", "true", offerConstraints.mandatory);
            } else {
                ConstraintsUtil.add("OfferToReceiveVideo", "false", offerConstraints.mandatory);
            }

            peerConnection.createOffer(localSdpObserver, offerConstraints);
        }
    }

    /**
     * On devices that support Camera2, the first front-facing camera that yields a capturer is
     * used, otherwise the first other camera, otherwise null. Without Camera2 the same search runs
     * over Camera1 through createCameraCapturer.
     */
    private CameraVideoCapturer createVideoCapture(Context context) {
        CameraVideoCapturer videoCapturer;
        if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
            Camera2Enumerator enumerator = new Camera2Enumerator(context.getApplicationContext());
            String[] deviceNames = enumerator.getDeviceNames();

            // First, try to find front facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            // Front facing camera not found, try something else
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            // Camera1 is only used when Camera2 is not supported
            return null;
        }

        // The true argument makes Camera1 capture to a texture, which fits the
        // SurfaceTextureHelper that startCall attaches.
        videoCapturer = createCameraCapturer(new Camera1Enumerator(true));

        return videoCapturer;
    }

    /**
     * Returns null when the list is empty or when no camera yields a capturer.
     */
    private CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        CameraVideoCapturer videoCapturer;

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Reads type and sdp from the signalling JSON. The type may be a number or a name: "0"/"offer"
     * becomes 1, "1"/"pranswer" becomes 2 and "2"/"answer" becomes 3. An unknown type keeps 1 and
     * is treated as an offer. For example, type "answer" gives kind 3, so the description type is
     * ANSWER and create_offer is false.
     */
    public final void setRemoteDescription(MilatroCall call, JSONObject data) {
        try {
            int sdpKind = 1;
            String type = data.getString("type");
            String sdp = data.getString("sdp");

            if (type.equalsIgnoreCase("0") || type.equalsIgnoreCase("offer")) {
                sdpKind = 1;
            } else if (type.equalsIgnoreCase("1") || type.equalsIgnoreCase("pranswer")) {
                sdpKind = 2;
            } else if (type.equalsIgnoreCase("2") || type.equalsIgnoreCase("answer")) {
                sdpKind = 3;
            }

            boolean create_offer = false;
            SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
            switch (sdpKind) {
                case 1:
                    // Only a remote offer sets create_offer. SdpResultObserver then queues an
                    // OfferTask once setting the description succeeds.
                    create_offer = true;
                    sdpType = SessionDescription.Type.OFFER;
                    break;
                case 2:
                    sdpType = SessionDescription.Type.PRANSWER;
                    break;
                case 3:
                    sdpType = SessionDescription.Type.ANSWER;
                    break;
            }

            SdpObserver sdpObserver = new SdpResultObserver(false, create_offer, call);
            SessionDescription sessionDescription = new SessionDescription(sdpType, sdp);
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sdpMid, sdpMLineIndex and candidate are all required. A missing key is printed and the
     * candidate is dropped. SdpResultObserver calls this once both descriptions are set.
     */
    public final void addIceCandidate(JSONObject data) {
        try {
            String sdpMid = data.getString("sdpMid");
            int sdpMLineIndex = data.getInt("sdpMLineIndex");
            String sdp = data.getString("candidate");

            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            peerConnection.addIceCandidate(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Replaces the local stream with a new one on the same audio source, keeping the mute state,
     * and hands it to the call. It adds a camera track only when addVideo is true and a camera
     * yields a capturer, so calling with false drops the existing video track.
     */
    public final void renegotiate(boolean wantReOffer, boolean addVideo) {
        call.eglContext = eglContext;
        // The old stream is detached from the connection before it is disposed, so the connection
        // is never left holding a disposed stream.
        peerConnection.removeStream(localStream);
        localStream.dispose();
        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        String audioTrackId = "ARDAMSa0" + System.currentTimeMillis();
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId, audioSource);
        // The new audio track starts enabled only if the call is not muted, so the mute state
        // carries over.
        audioTrack.setEnabled(!call.isMute());
        localStream.addTrack(audioTrack);

        // The capture that this session started is stopped and released before a new capturer
        // opens the camera.
        if (surfaceTextureHelper != null) {
            try {
                cameraCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            cameraCapturer.dispose();
            cameraCapturer = null;
            videoSource.dispose();
            videoSource = null;
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        // When addVideo is false or no camera yields a capturer, the new stream has audio only.
        CameraVideoCapturer capturer = addVideo ? CallMediaSession.this.createVideoCapture(context) : null;
        if (capturer != null) {
            cameraCapturer = capturer;
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);

            videoSource = peerConnectionFactory.createVideoSource(cameraCapturer.isScreencast());
            int width = 800;
            int height = 480;

            switch (call.quality) {
                case 0:
                    width = 800;
                    height = 480;
                    break;
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }

            // The capturer feeds the video source directly here, so frames from this capture never
            // reach snapshotListener.
            cameraCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            cameraCapturer.startCapture(width, height, 30);

            String videoTrackId = "ARDAMSv0" + System.currentTimeMillis();
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);

            // This only ever marks the call as video. The method never sets it back to false.
            call.setVideoCall(true);
        }
        call.localStream = localStream;

        // The rebuilt stream is attached before the listener hears about it and before any new
        // offer is made.
        peerConnection.addStream(localStream);

        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        // The new offer asks to receive video exactly when addVideo is true.
        if (wantReOffer) {
            offerConstraints = new MediaConstraints();
            ConstraintsUtil.add("OfferToReceiveAudio", "true", offerConstraints.mandatory);
            if (addVideo) {
                ConstraintsUtil.add("OfferToReceiveVideo", "true", offerConstraints.mandatory);
            } else {
                ConstraintsUtil.add("OfferToReceiveVideo", "false", offerConstraints.mandatory);
            }

            LocalSdpObserver reLocalSdpObserver = new LocalSdpObserver(true, call);
            peerConnection.createOffer(reLocalSdpObserver, offerConstraints);
        }
    }
}
