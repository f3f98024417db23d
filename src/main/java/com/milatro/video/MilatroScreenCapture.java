/*
 * Turns Android's screen-recording consent into a ready MilatroVideoTrack. Either constructor
 * prepares a local SCREEN track with audio and video off and the screen flag on, works out capture
 * dimensions from the window, and looks up the MediaProjectionManager. With an AppCompatActivity,
 * a result launcher is registered, so startCapture(callback) shows the consent screen and the
 * answer is handled here. With a plain Activity, startCapture(requestCode, callback) starts the
 * request, the answer lands in that activity's onActivityResult, and createCapture(data) finishes;
 * both paths build a ScreenCapturerAndroid from the granted intent and hand the track to the
 * callback.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.ScreenCapturerAndroid;

public class MilatroScreenCapture {

    public CallbackListener<MilatroVideoTrack> callback;
    public Activity activity;
    public VideoDimensions dimensions;
    public MilatroVideoTrack videoTrack;
    public MediaProjectionManager projectionManager;
    public Intent intent;

    /**
     * Set only by the AppCompatActivity constructor; startCapture(callback) depends on it.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    public MilatroScreenCapture(AppCompatActivity activity) {
        this.activity = activity;
        videoTrack = new MilatroVideoTrack();
        videoTrack.setLocal();
        videoTrack.setAudioEnabled(false);
        videoTrack.setVideoEnabled(false);
        videoTrack.setScreenCapture(true);
        videoTrack.setTrackType(MilatroVideoTrack.TrackType.SCREEN);
        // On API 30 and up the size is the window bounds minus system-bar insets, whether or not
        // the bars show: 1080x2400 with top 80 and bottom 48 gives 1080x2272.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            final Insets windowInsets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            final Rect bounds = metrics.getBounds();
            dimensions = new VideoDimensions(bounds.width() - windowInsets.left - windowInsets.right, bounds.height() - windowInsets.top - windowInsets.bottom);
        } else {
            // Older versions use the real display size halved, so 1080x2400 becomes 540x1200.
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            dimensions = new VideoDimensions(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2);
        }

        // AndroidX requires registration before the activity is started, so this object must be
        // built early in the activity's life, for example in onCreate.
        resultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only an approved request goes ahead; on cancel nothing is initialized and the
                // callback is not called.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    intent = result.getData();
                    videoTrack.initScreenCapture(activity, dimensions,
                            new ScreenCapturerAndroid(intent, new ScreenProjectionCallback()));
                    if (callback != null) {
                        callback.onSuccess(videoTrack);
                    }
                }
            }
        });
        projectionManager = (MediaProjectionManager) activity.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public MilatroScreenCapture(Activity activity) {
        this.activity = activity;
        videoTrack = new MilatroVideoTrack();
        videoTrack.setLocal();
        videoTrack.setAudioEnabled(false);
        videoTrack.setVideoEnabled(false);
        videoTrack.setScreenCapture(true);
        videoTrack.setTrackType(MilatroVideoTrack.TrackType.SCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            final Insets windowInsets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            final Rect bounds = metrics.getBounds();
            dimensions = new VideoDimensions(bounds.width() - windowInsets.left - windowInsets.right, bounds.height() - windowInsets.top - windowInsets.bottom);
        } else {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            dimensions = new VideoDimensions(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2);
        }

        projectionManager = (MediaProjectionManager) activity.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void startCapture(CallbackListener<MilatroVideoTrack> callback) {
        this.callback = callback;
        // The callback is stored first because the result arrives asynchronously and reads it
        // then.
        resultLauncher.launch(projectionManager.createScreenCaptureIntent());
    }

    public void startCapture(int requestCode, CallbackListener<MilatroVideoTrack> callback) {
        this.callback = callback;
        // The result goes to the activity's own onActivityResult under requestCode, and its data
        // is meant for createCapture.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
    }

    /**
     * Does not look at a result code, so call it only with data from an approved request.
     */
    public void createCapture(Intent data) {
        this.intent = data;
        videoTrack.initScreenCapture(activity, dimensions, new ScreenCapturerAndroid(intent, new ScreenProjectionCallback()));
        if (callback != null) {
            callback.onSuccess(videoTrack);
        }
    }

    /**
     * Picks the constructor by activity type; only the AppCompatActivity one supports startCapture
     * without a request code.
     */
    public static class Builder {
        public MilatroScreenCapture buildWithActivity(final Activity activity) {
            return new MilatroScreenCapture(activity);
        }

        public MilatroScreenCapture buildWithAppCompatActivity(final AppCompatActivity activity) {
            return new MilatroScreenCapture(activity);
        }
    }
}
