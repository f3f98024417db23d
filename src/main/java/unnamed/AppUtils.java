/*
 * Static helpers for an Android messaging and calling client. They cover blank-string checks,
 * screen size, pulling a serviceId out of a dot-separated token, PNG thumbnails, merging user
 * profile fields, JPEG Base64 encoding and reading a WebRTC video frame back into a Bitmap through
 * an offscreen GL framebuffer. Call statistics move in two steps: reportStats derives a time range
 * from the first and last stat entries and passes it to uploadStats. uploadStats posts the batch
 * and, on a zero result code, prunes the entries in that range from the "stats" JSON kept in
 * SettingsStore. saveThumbnail relies on getImageAspectRatio to size photo thumbnails.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.opengl.GLES20;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.GlUtil;
import org.webrtc.VideoFrame;

/**
 * Has no fields, so calls share no state here; the only shared state they touch is SettingsStore
 * and, for videoFrameToBitmap, the calling thread's GL context.
 */
public final class AppUtils {
    /**
     * Whitespace-only text counts as blank: null, "" and "   " all give true, while " a " gives
     * false.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        // Display.getSize exists from API 13; older releases fall back to the separate width and
        // height getters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return size;
    }

    /**
     * Splits the token at each dot and Base64-decodes the first two segments as UTF-8 JSON,
     * returning serviceId from the first segment that has it. If neither segment has the key, or
     * decoding or parsing fails, the error is printed and null is returned; a JSON error in the
     * first segment ends the search without trying the second.
     */
    public static String getServiceIdFromToken(String token) {
        try {
            String[] tokenData = token.split("[.]");
            for (int i = 0; i < 2; i++) {
                byte[] byteArray = tokenData[i].getBytes("UTF-8");
                byte[] jsonValue = Base64.decode(byteArray, Base64.DEFAULT);
                JSONObject json = new JSONObject(new String(jsonValue, "UTF-8"));
                if (json.has("serviceId")) {
                    return json.optString("serviceId");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes a PNG thumbnail into a ".Thumbnail" folder beside the source file and returns its
     * absolute path. A blank path or a file that cannot be decoded returns "", and types other
     * than VIDEO or PHOTO still return a path although no file is written.
     */
    public static String saveThumbnail(String path, Message.Type type) {
        if (path == null || path.trim().length() == 0) {
            return "";
        }

        // A random UUID follows the time, so two thumbnails made in the same second in one folder
        // get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String thumbnailFileName = "thumbnail_" + timeStamp + "_" + UUID.randomUUID() + ".png";

        // Finds the last '/' to get the source's folder. Example: "/sdcard/DCIM/clip.mp4" gives
        // "/sdcard/DCIM/.Thumbnail"; a path with no slash leaves index at 0 and gives
        // "/.Thumbnail".
        int index = 0;
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                index = i;
                break;
            }
        }
        String thumbnailPath = path.substring(0, index) + "/.Thumbnail";

        File thumbnailDir = new File(thumbnailPath);
        // mkdir creates only this last level, so the source's own folder must already exist.
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdir();
        }

        File thumbnailFile = new File(thumbnailPath, thumbnailFileName);
        if (type == Message.Type.VIDEO) {
            // MINI_KIND selects the larger of the platform's video thumbnail kinds; a null result,
            // such as for an unreadable video, returns "" before any file is created.
            Bitmap thumbBmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumbBmp == null) {
                return "";
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(thumbnailFile);
                // The quality value 100 is ignored for PNG, which is lossless.
                thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closing happens in finally so the file handle is released whether or not
                // compress succeeded.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == Message.Type.PHOTO) {
            int thumbnailWidth = 96;
            int thumbnailHeight = 96;
            float aspectRatio = getImageAspectRatio(path);
            // The longer side stays at 96 px, the other follows the aspect ratio
            if (aspectRatio > 1) {
                // Example: a 1920x1080 photo has a ratio of 1.777..., so the height becomes
                // (int)(96 / 1.777...) = 54 and the thumbnail is 96x54. A 1080x1920 photo gives a
                // width of (int)(96 * 0.5625) = 54. A square photo takes the else branch and stays
                // 96x96.
                thumbnailHeight = (int) (thumbnailWidth / aspectRatio);
            } else {
                thumbnailWidth = (int) (thumbnailHeight * aspectRatio);
            }

            // The full image is decoded at native size before extractThumbnail scales and
            // centre-crops it to the computed size. A file that cannot be decoded gives null here,
            // and extractThumbnail then returns null as well.
            Bitmap imageBmp = BitmapFactory.decodeFile(path);
            Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(imageBmp, thumbnailWidth, thumbnailHeight);
            if (thumbBmp == null) {
                return "";
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(thumbnailFile);
                thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return thumbnailFile.getAbsolutePath();
    }

    /**
     * Copies each of the eleven string fields that is non-blank in toInfo onto fromInfo through
     * its setters, then returns fromInfo itself rather than a new User. Example: if fromInfo's
     * email is "x" and toInfo's email is "  ", fromInfo keeps "x".
     */
    public static User mergeUserInfo(User fromInfo, User toInfo) {
        if (!AppUtils.isBlank(toInfo.getName())) {
            fromInfo.setName(toInfo.getName());
        }
        if (!AppUtils.isBlank(toInfo.getEmail())) {
            fromInfo.setEmail(toInfo.getEmail());
        }
        if (!AppUtils.isBlank(toInfo.getPhone())) {
            fromInfo.setPhone(toInfo.getPhone());
        }
        if (!AppUtils.isBlank(toInfo.getAvatarUrl())) {
            fromInfo.setAvatarUrl(toInfo.getAvatarUrl());
        }
        if (!AppUtils.isBlank(toInfo.getLocation())) {
            fromInfo.setLocation(toInfo.getLocation());
        }
        if (!AppUtils.isBlank(toInfo.getBrowser())) {
            fromInfo.setBrowser(toInfo.getBrowser());
        }
        if (!AppUtils.isBlank(toInfo.getPlatform())) {
            fromInfo.setPlatform(toInfo.getPlatform());
        }
        if (!AppUtils.isBlank(toInfo.getDevice())) {
            fromInfo.setDevice(toInfo.getDevice());
        }
        if (!AppUtils.isBlank(toInfo.getIpAddress())) {
            fromInfo.setIpAddress(toInfo.getIpAddress());
        }
        if (!AppUtils.isBlank(toInfo.getHostName())) {
            fromInfo.setHostName(toInfo.getHostName());
        }
        if (!AppUtils.isBlank(toInfo.getUserAgent())) {
            fromInfo.setUserAgent(toInfo.getUserAgent());
        }

        return fromInfo;
    }

    /**
     * inJustDecodeBounds makes the decode read only the image size into outWidth and outHeight
     * without allocating pixels. The result is width over height, so landscape images give values
     * above 1 and portrait images give values below 1.
     */
    public static float getImageAspectRatio(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int height = options.outHeight;
        int width = options.outWidth;
        return (float) width / height;
    }

    /**
     * Posts content, call_id and device_id (taken from userId) to the stats endpoint, with the
     * token sent as an auth header. startTime and endTime are not sent; they only pick which
     * stored entries are deleted once the server answers with r == 0. Error responses are ignored,
     * leaving the stored stats as they were.
     */
    public static void uploadStats(final Context context, final String token, final String callId, final String userId, JSONObject content, final long startTime, final long endTime) {
        JSONObject data = new JSONObject();
        try {
            data.put("content", content);
            data.put("call_id", callId);
            data.put("device_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new Volley queue is built on each call, and stopped once its request finishes.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.getInstance().getStatsUrl(), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("r") == 0) {
                        // The stored value is a JSON array of one-key objects, each mapping a call
                        // id to an array of one-key objects keyed by a numeric timestamp string.
                        String statsStr = SettingsStore.getInstance(context).getString("stats");
                        if (statsStr != null && statsStr.length() > 0) {
                            JSONArray allStats = new JSONArray(statsStr);
                            int index = 0;
                            // Only the first key of each entry is compared with callId, so each
                            // entry is expected to carry a single key.
                            for (int i = 0; i < allStats.length(); i++) {
                                Iterator<String> it = allStats.getJSONObject(i).keys();
                                if (it.next().equals(callId)) {
                                    index = i;
                                    break;
                                }
                            }
                            JSONObject st = allStats.getJSONObject(index);
                            if (st != null) {
                                JSONArray callStats = st.getJSONArray(callId);
                                if (callStats != null && callStats.length() > 0) {
                                    // Keep only the stats outside the uploaded time range
                                    JSONArray newCallStats = new JSONArray();
                                    for (int i = 0; i < callStats.length(); i++) {
                                        JSONObject stat = callStats.getJSONObject(i);
                                        Iterator<String> it = stat.keys();
                                        String timestamp = it.next();
                                        long time = Long.parseLong(timestamp);
                                        // The range is inclusive at both ends. Example: stored
                                        // stats at 100, 200 and 300, with startTime 100 and
                                        // endTime 200, leave only the 300 stat.
                                        if (time <= endTime && time >= startTime) {
                                            continue;
                                        }
                                        newCallStats.put(stat);
                                    }

                                    // When nothing is left for this call, its whole entry is
                                    // dropped. If that empties the array, the "stats" key is
                                    // removed rather than stored as "[]".
                                    if (newCallStats.length() == 0) {
                                        JSONArray newAllStats = new JSONArray();
                                        for (int i = 0; i < allStats.length(); i++) {
                                            if (i != index) {
                                                newAllStats.put(allStats.getJSONObject(i));
                                            }
                                        }

                                        if (newAllStats.length() > 0) {
                                            SettingsStore.getInstance(context);
                                            SettingsStore.editor.putString("stats", newAllStats.toString());
                                            SettingsStore.editor.commit();
                                        } else {
                                            SettingsStore.getInstance(context);
                                            SettingsStore.editor.remove("stats");
                                            SettingsStore.editor.commit();
                                        }
                                    } else {
                                        // Otherwise the trimmed array replaces the call's entry at
                                        // the same index, and the whole array is written back.
                                        st.put(callId, newCallStats);
                                        allStats.put(index, st);
                                        SettingsStore.getInstance(context);
                                        SettingsStore.editor.putString("stats", allStats.toString());
                                        SettingsStore.editor.commit();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }
        };
        // Volley runs the request asynchronously, so this method returns before the response
        // listener touches SettingsStore.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Wraps the stats array with callId and platform, then reads the first key of the first and of
     * the last entry as the start and end timestamps, so the array must be in time order. Example:
     * entries keyed 100, 200 and 300 give the range 100 to 300. An empty array makes
     * getJSONObject(0) throw a JSONException, which is printed, and nothing is uploaded.
     */
    public static void reportStats(final Context context, final String token, final String callId, final String userId, JSONArray stats) {
        try {
            JSONObject content = new JSONObject();
            content.put("stats", stats);
            content.put("callId", callId);
            content.put("platform", 2);
            JSONObject firstObj = stats.getJSONObject(0);
            String start = firstObj.keys().next();

            JSONObject lastObj = stats.getJSONObject(stats.length() - 1);
            Long end = Long.valueOf(lastObj.keys().next());
            AppUtils.uploadStats(context, token, callId, userId, content, Long.parseLong(start), end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JPEG at quality 70 drops any transparency. NO_WRAP keeps the Base64 result on a single line
     * with no newline characters.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);
        return encodedImage;
    }

    /**
     * Must run on a thread with a current GL context, since every step issues GLES20 calls. The
     * frame is drawn through VideoFrameRenderer into a new offscreen RGBA texture framebuffer at
     * its rotated size, read back with glReadPixels and copied into an ARGB_8888 Bitmap. The
     * framebuffer and drawer are released before returning.
     */
    public static Bitmap videoFrameToBitmap(VideoFrame frame) {
        Bitmap bitmap = null;

        // Translating by 0.5, flipping y and translating back maps y to 1 - y about the centre.
        // glReadPixels fills the buffer from the bottom row up, while a Bitmap stores the top row
        // first, so drawing upside down makes the copied pixels come out upright.
        final Matrix renderMatrix = new Matrix();
        renderMatrix.reset();
        renderMatrix.preTranslate(0.5f, 0.5f);
        renderMatrix.preScale(1f, -1f);
        renderMatrix.preTranslate(-0.5f, -0.5f);

        // The rotated sizes are used, so a 640x480 buffer with a rotation of 90 becomes a 480x640
        // bitmap.
        final int frameWidth = frame.getRotatedWidth();
        final int frameHeight = frame.getRotatedHeight();

        GlTextureFrameBuffer bitmapTextureFramebuffer =
                new GlTextureFrameBuffer(GLES20.GL_RGBA);

        bitmapTextureFramebuffer.setSize(frameWidth, frameHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                bitmapTextureFramebuffer.getFrameBufferId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, bitmapTextureFramebuffer.getTextureId(), 0);

        // Clearing to transparent black means any area the frame does not cover reads back as
        // all-zero pixels.
        GLES20.glClearColor(0 /* red */, 0 /* green */, 0 /* blue */, 0 /* alpha */);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        VideoFrameRenderer videoFrameRenderer = new VideoFrameRenderer();
        GlRectDrawer drawer = new GlRectDrawer();
        videoFrameRenderer.drawFrame(frame, drawer, renderMatrix, frameWidth, frameHeight,
                false);

        // Four bytes per RGBA pixel, so 640x480 needs 1,228,800 bytes; glReadPixels writes into
        // this direct buffer.
        ByteBuffer bitmapBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        GLES20.glReadPixels(
                0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmapBuffer);

        // Binding framebuffer 0 restores the default framebuffer before the error check and the
        // release of the offscreen one.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkNoGLES2Error("Milatro.generateBitmap");
        bitmapTextureFramebuffer.release();
        drawer.release();

        bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        // The RGBA bytes from glReadPixels match the in-memory byte order of ARGB_8888, so the
        // buffer is copied in without conversion.
        bitmap.copyPixelsFromBuffer(bitmapBuffer);

        return bitmap;
    }
}
