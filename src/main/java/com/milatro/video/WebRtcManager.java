/*
 * Lazily creates one shared manager and, on the first call only, initialises WebRTC with the
 * application context. The same call creates a shared EGL context and builds a peer connection
 * factory whose encoder and decoder use it. The static factory and EGL fields stay null until
 * getInstance has run once. The instance fields hold pending snapshot requests for capturer
 * observers to answer.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoFrame;

public final class WebRtcManager {
    public static WebRtcManager instance;

    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;

    /**
     * Non-null only while a capturer observer is converting a frame for snapshotCallback.
     */
    public VideoFrame pendingFrame;
    /**
     * A non-null value asks for the next captured camera frame as a bitmap.
     */
    public CallbackListener<Bitmap> snapshotCallback;

    public VideoFrame screenPendingFrame;
    public CallbackListener<Bitmap> screenSnapshotCallback;

    /**
     * Synchronized so that only one thread runs the initialisation; a concurrent caller waits and
     * then gets the same instance.
     */
    public static synchronized WebRtcManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcManager();
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(context.getApplicationContext())
                    .createInitializationOptions()
            );
            eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();

            // The two false flags turn off the Intel VP8 encoder and H.264 High Profile.
            DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                    new DefaultVideoEncoderFactory(eglContext, false, false);
            DefaultVideoDecoderFactory defaultVideoDecoderFactory =
                    new DefaultVideoDecoderFactory(eglContext);
            peerConnectionFactory = PeerConnectionFactory
                    .builder()
                    .setVideoEncoderFactory(defaultVideoEncoderFactory)
                    .setVideoDecoderFactory(defaultVideoDecoderFactory)
                    .createPeerConnectionFactory();
        }
        return instance;
    }
}
