// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

public class DataChannel {
    private final String label;

    /**
     * The label is kept but not exposed; WebRTC's DataChannel has label().
     */
    public DataChannel(String label) {
        this.label = label;
    }
}
