// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Empty here; WebRTC's handler has open, error and close callbacks.
     */
    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler handler);

    void switchCamera(CameraSwitchHandler handler, String cameraName);
}
