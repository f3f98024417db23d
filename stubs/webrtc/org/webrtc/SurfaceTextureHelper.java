// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/** Runs its capture thread, as the real helper does, until dispose. */
public class SurfaceTextureHelper {
    public final String threadName;
    public final EglBase.Context sharedContext;
    private final HandlerThread thread;
    private final Handler handler;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
        // Only the thread is made here, with no SurfaceTexture.
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public Handler getHandler() {
        return handler;
    }

    public void dispose() {
        thread.quit();
    }
}
