// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    /**
     * Always true here; WebRTC checks whether the device supports Camera2.
     */
    public static boolean isSupported(Context context) {
        return true;
    }
}
