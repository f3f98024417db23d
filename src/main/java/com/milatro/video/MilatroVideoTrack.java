/*
 * Holds one media track for a video room, together with the stream, peer connection, renderers and
 * capture resources it needs. A local track first builds localStream with initLocalMedia
 * (microphone and camera) or initScreenCapture. publish or subscribe then calls connect, which
 * creates the peer connection and starts an offer that TrackSdpObserver carries on. ICE candidates
 * go through addIceCandidate, which queues them until remoteDescriptionSet and iceReady are both
 * true. getView or getView2 must create a renderer before renderView or renderView2 attaches video
 * to it, and release tears everything down. The enable notifications take request ids from
 * RequestRegistry and queue packets on the client's messageHandler.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.AbstractCollection;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.ConstraintsUtil;
import unnamed.EventType;
import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.TrackSdpObserver;
import unnamed.RequestDispatcher;
import unnamed.RequestRegistry;
import unnamed.ScreenSnapshotCapturerObserver;
import unnamed.MilatroPacket;

public class MilatroVideoTrack {

    /**
     * Wire codes for a media kind: 1 is audio and 2 is video. The same numbers go into the
     * mediaType field of the enable and disable notifications further down.
     */
    public enum MediaType {
        AUDIO(1),
        VIDEO(2);

        private final short value;

        MediaType(int i) {
            value = (short) i;
        }

        public short getValue() {
            return value;
        }

        /**
         * Maps only 2 to VIDEO; 1 and every other value, including unknown ones such as 0 or 3,
         * fall through to AUDIO, so getType(3) returns AUDIO.
         */
        public static MediaType getType(int value) {
            MediaType type;
            switch (value) {
                case 2:
                    type = VIDEO;
                    break;
                case 1:
                default:
                    type = AUDIO;
                    break;
            }
            return type;
        }
    }

    /**
     * Connection state codes, 0 for connected and 1 for disconnected, as delivered through
     * Listener.onMediaStateChange.
     */
    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        MediaState(int i) {
            value = (short) i;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Source kind of a track, coded 0 to 2; the trackType field starts as CAMERA until
     * setTrackType changes it.
     */
    public enum TrackType {
        CAMERA(0),
        SCREEN(1),
        PLAYER(2);

        private final short value;

        TrackType(int i) {
            value = (short) i;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Settings read by initLocalMedia, which uses only audioEnabled, videoEnabled and
     * getVideoDimensions. Every flag starts false, so audio(true) or video(true) must be called or
     * initLocalMedia creates an empty stream.
     */
    public static class Options {
        private VideoDimensions videoDimensions;
        private boolean audio;
        private boolean video;
        private boolean screen;

        public Options() {
        }

        public void audio(boolean publish) {
            audio = publish;
        }

        public boolean audioEnabled() {
            return audio;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public void video(boolean publish) {
            video = publish;
        }

        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }

        public boolean videoEnabled() {
            return video;
        }
    }

    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState mediaState);
    }

    /**
     * Stream of locally created tracks. connect adds it to the peer connection when publishing,
     * and for non-local tracks renderView reads its first video track.
     */
    public MediaStream localStream;
    public SurfaceViewRenderer surfaceView;
    public TextureViewRenderer textureView;
    public PeerConnection peerConnection;
    public String sessionToken;
    public String accessToken;
    public String trackId;
    public String roomId;
    public String userId;
    /**
     * Set only through setLocal and never cleared. It decides whether release disposes the
     * capturer, the video source and the capture thread, and whether the render methods use
     * videoTrack directly.
     */
    public boolean local;
    /**
     * connect turns this flag into the OfferToReceiveAudio constraint. It does not touch the audio
     * track; mute does that.
     */
    public boolean audio = true;
    /**
     * connect turns this flag, or screenCapture, into OfferToReceiveVideo. It defaults to true,
     * like audio.
     */
    public boolean video = true;
    public boolean screenCapture = false;
    public Listener listener;
    public WebRtcManager webRtcManager;
    // Candidates received before the connection is ready are held here
    public LinkedBlockingQueue<IceCandidateData> pendingCandidates = new LinkedBlockingQueue<>();
    /**
     * Together with remoteDescriptionSet this gates addIceCandidate: candidates are applied only
     * while both are true and are queued otherwise.
     */
    public boolean iceReady;
    public boolean remoteDescriptionSet;
    public boolean started = false;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    /**
     * Its messageHandler carries the enable notifications, so it must be non-null before either
     * send method is called.
     */
    public MilatroClient milatroClient;
    public TrackType trackType = TrackType.CAMERA;

    public VideoCapturer videoCapturer;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Uses the same audio-processing constraints for every call. The video track is added only
     * when a capturer can be created for some camera.
     */
    public final void initLocalMedia(Context context, Options options) {
        WebRtcManager manager = WebRtcManager.getInstance(context);
        webRtcManager = manager;
        MediaConstraints constraints = new MediaConstraints();
        // These mandatory constraints go only to the audio source. Echo cancellation, gain
        // control, high-pass filtering and noise suppression are on, and audio mirroring is off.
        ConstraintsUtil.add("googEchoCancellation", "true", constraints.mandatory);
        ConstraintsUtil.add("googExperimentalEchoCancellation", "true", constraints.mandatory);
        ConstraintsUtil.add("googAutoGainControl", "true", constraints.mandatory);
        ConstraintsUtil.add("googExperimentalAutoGainControl", "true", constraints.mandatory);
        ConstraintsUtil.add("googHighpassFilter", "true", constraints.mandatory);
        ConstraintsUtil.add("googNoiseSuppression", "true", constraints.mandatory);
        ConstraintsUtil.add("googExperimentalNoiseSuppression", "true", constraints.mandatory);
        ConstraintsUtil.add("googAudioMirroring", "false", constraints.mandatory);
        // Suffixing the current time in milliseconds gives each call a different stream label, and
        // the audio and video track ids get the same treatment.
        localStream = WebRtcManager.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        if (options.audioEnabled()) {
            AudioSource audioSource = WebRtcManager.peerConnectionFactory.createAudioSource(constraints);
            this.audioTrack = WebRtcManager.peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
            this.audioSource = audioSource;
            localStream.addTrack(audioTrack);
        }
        if (options.videoEnabled()) {
            CameraEnumerator enumerator;
            // Camera2 is used when the application context reports support. Otherwise Camera1 is
            // used, with capture to texture turned on.
            if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
                enumerator = new Camera2Enumerator(context.getApplicationContext());
            } else {
                enumerator = new Camera1Enumerator(true);
            }
            String[] deviceNames = enumerator.getDeviceNames();
            VideoCapturer videoCapturer = null;
            // Prefer a front-facing camera, then fall back to any other camera
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    // createCapturer can return null for a device, and then the loop moves on to
                    // the next front-facing camera rather than stopping.
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        break;
                    }
                }
            }
            // Second pass, reached only when no front camera produced a capturer. It tries the
            // remaining cameras in enumeration order and keeps the first that yields one.
            if (videoCapturer == null) {
                for (String deviceName : deviceNames) {
                    if (!enumerator.isFrontFacing(deviceName)) {
                        videoCapturer = enumerator.createCapturer(deviceName, null);
                        if (videoCapturer != null) {
                            break;
                        }
                    }
                }
            }
            // With no camera that yields a capturer the track keeps its audio only.
            if (videoCapturer == null) {
                return;
            }
            // Capture frames arrive on the "CaptureThread" helper, which shares the manager's EGL
            // context so the renderers can draw them. release disposes it again, but only for
            // local tracks.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", WebRtcManager.eglContext);
            VideoSource videoSource = WebRtcManager.peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            // Default capture size is 800 by 480 at 30 frames per second. With VideoDimensions of
            // 1280 by 720 the capturer starts at 1280 by 720, still at 30 fps.
            int width = 800;
            int height = 480;
            if (options.getVideoDimensions() != null) {
                width = options.getVideoDimensions().width;
                height = options.getVideoDimensions().height;
            }
            // initialize has to come before startCapture. The observer is built from the manager
            // and the new video source, and snapshotLocal sets its callback on that same manager.
            videoCapturer.initialize(surfaceTextureHelper, context, new SnapshotCapturerObserver(manager, videoSource));
            videoCapturer.startCapture(width, height, 30);
            VideoTrack videoTrack = WebRtcManager.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            this.videoTrack = videoTrack;
            this.videoSource = videoSource;
            this.videoCapturer = videoCapturer;
            localStream.addTrack(videoTrack);
        }
    }

    /**
     * Video-only counterpart of initLocalMedia for a caller-supplied screen capturer. No audio
     * track is created, and there is no default size, so videoDimensions must not be null. The
     * method does not set local, so release frees the capturer, source and thread only if setLocal
     * was called.
     */
    public final void initScreenCapture(Activity activity, VideoDimensions videoDimensions, ScreenCapturerAndroid videoCapturer) {
        WebRtcManager manager = WebRtcManager.getInstance(activity);
        webRtcManager = manager;
        localStream = WebRtcManager.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureScreenThread", WebRtcManager.eglContext);
        VideoSource videoSource = WebRtcManager.peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
        // ScreenSnapshotCapturerObserver gets the same manager whose screenSnapshotCallback is
        // filled in by snapshotScreen.
        videoCapturer.initialize(surfaceTextureHelper, activity, new ScreenSnapshotCapturerObserver(manager, videoSource));
        videoCapturer.startCapture(videoDimensions.width, videoDimensions.height, 30);
        VideoTrack videoTrack = WebRtcManager.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
        this.videoTrack = videoTrack;
        this.videoSource = videoSource;
        this.videoCapturer = videoCapturer;
        localStream.addTrack(videoTrack);
    }

    /**
     * Runs under this track's lock so queueing and draining do not interleave. When both flags are
     * true, every queued candidate is applied first, in arrival order, and then the new one.
     * Queued candidates are applied only when a later call finds both flags true. peerConnection
     * must already exist, so connect has to run first.
     */
    public final void addIceCandidate(IceCandidateData iceCandidateData) {
        synchronized (this) {
            if (remoteDescriptionSet && iceReady) {
                while (!pendingCandidates.isEmpty()) {
                    IceCandidateData candidate = pendingCandidates.poll();
                    synchronized (this) {
                        IceCandidate iceCandidate = new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
                        peerConnection.addIceCandidate(iceCandidate);
                    }
                }
                synchronized (this) {
                    IceCandidate iceCandidate = new IceCandidate(iceCandidateData.sdpMid, iceCandidateData.sdpMLineIndex, iceCandidateData.sdp);
                    peerConnection.addIceCandidate(iceCandidate);
                }
            } else {
                // Candidates arriving before the remote description and ICE readiness are held in
                // order instead of being applied to the connection.
                pendingCandidates.add(iceCandidateData);
            }
        }
    }

    /**
     * Stores the flag only. It changes what connect offers to receive on its next call and leaves
     * any existing audio track as it is.
     */
    public final void audio(boolean audio) {
        this.audio = audio;
    }

    public boolean audioEnabled() {
        return audio;
    }

    /**
     * Enables or disables the local video track without telling the server.
     * sendVideoEnableNotification sends that message separately, and a track with no video does
     * nothing here.
     */
    public void enableVideo(boolean enable) {
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    public String getId() {
        return trackId;
    }

    public String getRoomId() {
        return roomId;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Creates the renderer once and returns it on later calls. renderView uses surfaceView without
     * checking for null, so this must be called first.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (surfaceView == null) {
            surfaceView = new SurfaceViewRenderer(context);
        }
        return surfaceView;
    }

    /**
     * Lazy TextureViewRenderer counterpart of getView. It must come before renderView2, which uses
     * textureView without a null check.
     */
    public TextureViewRenderer getView2(Context context) {
        if (textureView == null) {
            textureView = new TextureViewRenderer(context);
        }
        return textureView;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isScreenCapture() {
        return screenCapture;
    }

    /**
     * Inverts the argument: mute(true) disables the audio track and mute(false) enables it.
     * Without an audio track nothing happens.
     */
    public void mute(boolean mute) {
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    /**
     * Publishing means connect also adds localStream to the new peer connection, so initLocalMedia
     * or initScreenCapture should have built it.
     */
    public void publish(Context context) {
        connect(context, true);
    }

    /**
     * Disposes in order peer connection, views, audio source, then, for local tracks only, stops
     * the capturer before disposing it, the video source and the capture thread; remote tracks do
     * not own those. Each field is nulled so a second call does nothing.
     */
    public void release() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (surfaceView != null) {
            surfaceView.release();
            surfaceView = null;
        }
        if (textureView != null) {
            textureView.release();
            textureView = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (local) {
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // An interrupted stopCapture is rethrown unchecked. The capturer, video source
                    // and capture thread are then left undisposed and keep their references.
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        }
    }

    /**
     * Shorthand for aspect-fit scaling with no renderer events.
     */
    public void renderView(boolean zOrder) {
        renderView(zOrder, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderView2() {
        renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    /**
     * The id is read and incremented under RequestRegistry.lock so concurrent senders get distinct
     * ids: if lastRequestId is 41, this request uses 42. The listener is registered under that id
     * before the packet is queued. mediaType 1 equals MediaType.AUDIO's value. If messageHandler
     * is null the packet is dropped, and the registered listener stays in the map.
     */
    public void sendAudioEnableNotification(boolean enable, StatusListener statusListener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        if (statusListener != null) {
            RequestRegistry.statusListeners.put(requestId, statusListener);
        }
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("mediaType", 1);
        packet.put("enable", enable);
        packet.put("serverTrackId", trackId);
        RequestDispatcher dispatcher = milatroClient.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    /**
     * Same request flow as sendAudioEnableNotification, with mediaType 2, the value of
     * MediaType.VIDEO, marking the video stream of this server track.
     */
    public void sendVideoEnableNotification(boolean enable, StatusListener statusListener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        if (statusListener != null) {
            RequestRegistry.statusListeners.put(requestId, statusListener);
        }
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("mediaType", 2);
        packet.put("enable", enable);
        packet.put("serverTrackId", trackId);
        RequestDispatcher dispatcher = milatroClient.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * There is no setter that clears the flag, so once a track is marked local it stays local for
     * release and rendering.
     */
    public final void setLocal() {
        this.local = true;
    }

    public final void setScreenCapture(boolean screenCapture) {
        this.screenCapture = screenCapture;
    }

    public final void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    public final void setVideoEnabled(boolean video) {
        this.video = video;
    }

    public final void setAudioEnabled(boolean audio) {
        this.audio = audio;
    }

    /**
     * Only stores the callback on the manager. Before initLocalMedia, initScreenCapture or connect
     * has set webRtcManager, the request is silently ignored.
     */
    public void snapshotLocal(CallbackListener<Bitmap> callback) {
        if (webRtcManager != null) {
            webRtcManager.snapshotCallback = callback;
        }
    }

    /**
     * Screen counterpart of snapshotLocal. The callback sits on the manager that initScreenCapture
     * handed to its snapshot observer.
     */
    public void snapshotScreen(CallbackListener<Bitmap> callback) {
        if (webRtcManager != null) {
            webRtcManager.screenSnapshotCallback = callback;
        }
    }

    /**
     * Subscribing runs the same connect path without adding localStream, so only the
     * offer-to-receive constraints shape what is negotiated.
     */
    public void subscribe(Context context) {
        connect(context, false);
    }

    /**
     * Only camera capturers can switch. With a screen capturer or no capturer the call does
     * nothing, and the listener is never invoked.
     */
    public void switchCamera(StatusListener listener) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraSwitchListener(listener));
        }
    }

    /**
     * Same as the one-argument switch, but the capturer switches to the named device, and the
     * result goes through CameraSwitchListenerWithName.
     */
    public void switchCamera(StatusListener listener, String cameraName) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraSwitchListenerWithName(listener), cameraName);
        }
    }

    public boolean videoEnabled() {
        return video;
    }

    public void renderView(boolean zOrder, RendererCommon.RendererEvents rendererEvents) {
        renderView(zOrder, RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderView2(RendererCommon.RendererEvents rendererEvents) {
        renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderView(boolean zOrder, RendererCommon.ScalingType scalingType) {
        renderView(zOrder, scalingType, null);
    }

    public void renderView2(RendererCommon.ScalingType scalingType) {
        renderView2(scalingType, null);
    }

    /**
     * Local tracks render their own videoTrack, which must exist. Other tracks render the first
     * video track of localStream, and when it has none, nothing happens. The renderer is released
     * before init so repeated calls can initialize it again. A null scalingType keeps the
     * renderer's current scaling.
     */
    public void renderView(boolean zOrder, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (local) {
            surfaceView.release();
            surfaceView.setEnableHardwareScaler(true);
            surfaceView.init(WebRtcManager.eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            // On a SurfaceView, true puts this surface above other media surfaces, which matters
            // when a small local preview overlaps a remote video.
            surfaceView.setZOrderMediaOverlay(zOrder);
            videoTrack.addSink(surfaceView);
        } else if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            VideoTrack streamTrack = localStream.videoTracks.get(0);
            surfaceView.release();
            surfaceView.setEnableHardwareScaler(true);
            surfaceView.init(WebRtcManager.eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            surfaceView.setZOrderMediaOverlay(zOrder);
            streamTrack.addSink(surfaceView);
        }
    }

    /**
     * Same selection and re-initialization as renderView, but the frames go to the
     * TextureViewRenderer and there is no z-order step.
     */
    public void renderView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (local) {
            textureView.release();
            textureView.setEnableHardwareScaler(true);
            textureView.init(WebRtcManager.eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            videoTrack.addSink(textureView);
        } else if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            VideoTrack streamTrack = localStream.videoTracks.get(0);
            textureView.release();
            textureView.setEnableHardwareScaler(true);
            textureView.init(WebRtcManager.eglContext, rendererEvents);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            streamTrack.addSink(textureView);
        }
    }

    /**
     * Creates a fresh peer connection on each call and replaces any earlier one in peerConnection
     * without disposing it here.
     */
    public final void connect(Context context, boolean isPublisher) {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        // Each entry read from MilatroVideo.tracks is treated as an ICE server with url, username
        // and password; an empty collection yields a configuration with no ICE servers.
        for (IceServer iceServer : (AbstractCollection<IceServer>) MilatroVideo.tracks) {
            iceServers.add(new PeerConnection.IceServer(iceServer.url, iceServer.username, iceServer.password));
        }
        // The settings below are fixed for every connection. Bundling is balanced, RTCP
        // multiplexing is required, and gathering continues after the first candidates. TCP
        // candidates are turned off, and Plan B semantics support the stream-based addStream call
        // used below.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        config.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        WebRtcManager manager = WebRtcManager.getInstance(context);
        webRtcManager = manager;
        PeerObserver peerObserver = new PeerObserver(this);
        // The factory is static and shared, so creation is serialized on the manager to keep
        // tracks that connect at the same time from using it at once.
        synchronized (manager) {
            peerConnection = WebRtcManager.peerConnectionFactory.createPeerConnection(config, peerObserver);
        }
        if (isPublisher) {
            peerConnection.addStream(localStream);
        }
        MediaConstraints mediaConstraint = new MediaConstraints();
        // The flags map directly onto the offer. For example, audio false, video false and
        // screenCapture true give OfferToReceiveAudio false and OfferToReceiveVideo true.
        if (audio) {
            ConstraintsUtil.add("OfferToReceiveAudio", "true", mediaConstraint.mandatory);
        } else {
            ConstraintsUtil.add("OfferToReceiveAudio", "false", mediaConstraint.mandatory);
        }
        if (video || screenCapture) {
            ConstraintsUtil.add("OfferToReceiveVideo", "true", mediaConstraint.mandatory);
        } else {
            ConstraintsUtil.add("OfferToReceiveVideo", "false", mediaConstraint.mandatory);
        }
        // The offer result goes to TrackSdpObserver, built with this track and true, which carries
        // on the SDP exchange after createOffer returns.
        peerConnection.createOffer(new TrackSdpObserver(this, true), mediaConstraint);
    }
}
