/*
 * Switches the shared camera capturer between the call's rear and front camera names when
 * switchCamera queues it on the client executor. It reports through the caller's listener and
 * flips useRearCamera only after success. Without a session or capturer it does nothing.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import com.milatro.video.CameraSwitchListener;

public final class SwitchCameraTask implements Runnable {

    public final MilatroCall call;
    public final StatusListener listener;

    public SwitchCameraTask(MilatroCall call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (call.rtcSession == null) {
            return;
        }
        StatusListener switchListener = new StatusListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
                call.useRearCamera = !call.useRearCamera;
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        };
        // While useRearCamera is true the rear name is requested, so the first switch targets the
        // rear camera; after a success the next targets the front.
        String deviceName = call.useRearCamera ? call.rearCameraName : call.frontCameraName;
        CameraVideoCapturer cameraCapturer = CallMediaSession.cameraCapturer;
        if (cameraCapturer != null) {
            cameraCapturer.switchCamera(new CameraSwitchListener(switchListener), deviceName);
        }
    }
}
