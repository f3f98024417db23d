// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public final EglBase.Context sharedContext;

    /**
     * Both flags are ignored here; WebRTC uses them to choose hardware encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
    }
}
