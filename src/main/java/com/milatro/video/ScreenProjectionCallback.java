package com.milatro.video;

import android.media.projection.MediaProjection;

import java.util.logging.Logger;

/**
 * Told when the screen projection behind a screen capture stops.
 */
public final class ScreenProjectionCallback extends MediaProjection.Callback {
    @Override
    public void onStop() {
        // Only logged; a stop here does not end or release the capture.
        Logger.getLogger(ScreenProjectionCallback.class.getName()).info("Screen projection stopped");
    }
}
