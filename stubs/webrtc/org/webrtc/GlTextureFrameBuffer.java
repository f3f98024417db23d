// Stand-in for the org.webrtc class of the same name (Android's native WebRTC library, which cannot load on the JVM); see README.
package org.webrtc;

import android.opengl.GLES20;

/** A texture and the framebuffer drawing into it, made on the first setSize and deleted by release. */
public class GlTextureFrameBuffer {
    private final int pixelFormat;
    private int width;
    private int height;
    private int frameBufferId;
    private int textureId;

    public GlTextureFrameBuffer(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /**
     * Only makes names; WebRTC also allocates the texture and attaches it.
     */
    public void setSize(int width, int height) {
        if (textureId == 0) {
            int[] names = new int[2];
            GLES20.glGenTextures(1, names, 0);
            GLES20.glGenFramebuffers(1, names, 1);
            textureId = names[0];
            frameBufferId = names[1];
        }
        this.width = width;
        this.height = height;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
        textureId = 0;
        frameBufferId = 0;
    }
}
