// Stand-in for the GPU behind android.opengl.GLES20 (see README): under Robolectric the GL calls do
// nothing, so this Robolectric shadow keeps the pixels written into a texture and reads them back,
// and gives out texture and framebuffer names until they are deleted.
package com.milatro.stubgles;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** One RGBA image: the last one written by glTexSubImage2D, which glReadPixels returns. */
@Implements(GLES20.class)
public class ShadowGLES20 {
    private static int width;
    private static int height;
    private static byte[] rgba = new byte[0];
    private static final AtomicInteger lastName = new AtomicInteger();
    /** The texture and framebuffer names given out and not yet deleted. */
    public static final Set<Integer> liveNames = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        generate(n, textures, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        generate(n, framebuffers, offset);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        delete(n, textures, offset);
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        delete(n, framebuffers, offset);
    }

    private static void generate(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = lastName.incrementAndGet();
            liveNames.add(names[offset + i]);
        }
    }

    private static void delete(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            liveNames.remove(names[offset + i]);
        }
    }

    /**
     * Offsets and format are ignored and the whole image is replaced, whereas GLES20 writes only
     * the given region of the bound texture.
     */
    @Implementation
    protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int w, int h, int format, int type, Buffer pixels) {
        ByteBuffer bytes = ByteBuffer.allocate(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        if (pixels instanceof IntBuffer) {
            IntBuffer ints = ((IntBuffer) pixels).duplicate();
            while (ints.hasRemaining()) {
                bytes.putInt(ints.get());
            }
        } else {
            bytes.put(((ByteBuffer) pixels).duplicate());
        }
        width = w;
        height = h;
        rgba = bytes.array();
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
        ByteBuffer out = (ByteBuffer) pixels;
        for (int row = y; row < y + h && row < height; row++) {
            out.put(rgba, (row * width + x) * 4, Math.min(w, width - x) * 4);
        }
        out.rewind();
    }

    @Implementation
    protected static int glGetError() {
        // This always returns no error, unlike GLES20, which reports failed calls.
        return GLES20.GL_NO_ERROR;
    }
}
