// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/** The two cameras that the stand-in enumerators list, and a capturer that makes plain frames. */
final class CameraStub implements CameraEnumerator {
    static final String FRONT = "front";
    static final String BACK = "back";

    @Override
    public String[] getDeviceNames() {
        // The real enumerators list the device's own cameras under their system names, while this
        // stub always lists just these two fixed names.
        return new String[]{FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // An unknown name gives null here and the events handler is ignored, whereas the real
        // enumerator builds a capturer for any name and passes the handler on.
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? new Capturer(deviceName, false) : null;
    }

    /** Delivers one generated frame per startCapture and per switch, in the camera's own colour. */
    static class Capturer implements CameraVideoCapturer {
        String device;
        final boolean screencast;
        CapturerObserver observer;
        int width;
        int height;
        boolean capturing;

        Capturer(String device, boolean screencast) {
            this.device = device;
            this.screencast = screencast;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            capturing = true;
            if (observer != null) {
                observer.onCapturerStarted(true);
                observer.onFrameCaptured(frame());
            }
        }

        VideoFrame frame() {
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, FRONT.equals(device) ? 0xff2060c0 : 0xffc06020);
            return new VideoFrame(width, height, 0, System.nanoTime(), pixels);
        }

        @Override
        public void stopCapture() {
            capturing = false;
            if (observer != null) {
                observer.onCapturerStopped();
            }
        }

        @Override
        public void dispose() {
            observer = null;
        }

        @Override
        public boolean isScreencast() {
            return screencast;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            switchCamera(handler, FRONT.equals(device) ? BACK : FRONT);
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler, String cameraName) {
            if (!FRONT.equals(cameraName) && !BACK.equals(cameraName)) {
                if (handler != null) handler.onCameraSwitchError("No such camera: " + cameraName);
                return;
            }
            device = cameraName;
            if (capturing && observer != null) {
                observer.onFrameCaptured(frame());
            }
            if (handler != null) handler.onCameraSwitchDone(FRONT.equals(device));
        }
    }
}
