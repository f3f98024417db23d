package unnamed;

import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;

/**
 * Draws a video frame into the texture of the bound framebuffer, as AppUtils.videoFrameToBitmap
 * reads it back. The matrix flips rows, since GL reads them bottom-up.
 */
public final class VideoFrameRenderer {
    public void drawFrame(VideoFrame frame, GlRectDrawer drawer, Matrix renderMatrix, int width, int height, boolean mirror) {
        int[] pixels = frame.getPixels();
        // pixels is indexed as width by height in row order, so the frame must hold at least width
        // * height values.
        int[] rgba = new int[width * height];
        float[] point = new float[2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Samples pixel centres in 0..1 space; with width 800, x = 0 gives 0.000625 and x
                // = 799 gives 0.999375.
                point[0] = (x + 0.5f) / width;
                point[1] = (y + 0.5f) / height;
                renderMatrix.mapPoints(point);
                // Clamping keeps a point the matrix maps outside 0..1 on the edge pixel instead of
                // past the array.
                int sx = Math.min(width - 1, Math.max(0, (int) (point[0] * width)));
                int sy = Math.min(height - 1, Math.max(0, (int) (point[1] * height)));
                if (mirror) {
                    // Mirroring after the clamp keeps sx inside 0..width - 1.
                    sx = width - 1 - sx;
                }
                // For example 0xFF112233 becomes 0xFF332211, stored as bytes 11 22 33 FF, that is
                // R, G, B, A.
                int argb = pixels[sy * width + sx];
                // ARGB to the RGBA byte order of GL_RGBA / GL_UNSIGNED_BYTE on a little-endian int
                rgba[y * width + x] = (argb & 0xff00ff00) | ((argb >> 16) & 0xff) | ((argb & 0xff) << 16);
            }
        }
        // The bound 2D texture must already be at least width by height, or GL rejects the upload.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(rgba));
    }
}
