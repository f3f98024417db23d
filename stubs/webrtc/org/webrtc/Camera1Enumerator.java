// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    private final CameraStub cameras = new CameraStub();

    public Camera1Enumerator() {
    }

    public Camera1Enumerator(boolean captureToTexture) {
    }

    /**
     * Lists only the fixed "front" and "back", not the device's cameras as WebRTC does.
     */
    @Override
    public String[] getDeviceNames() {
        return cameras.getDeviceNames();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return cameras.isFrontFacing(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return cameras.isBackFacing(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return cameras.createCapturer(deviceName, eventsHandler);
    }
}
