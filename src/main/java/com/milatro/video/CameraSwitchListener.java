/*
 * Relays the outcome of a WebRTC camera switch to an optional status listener. A completed switch
 * calls onSuccess, and a failure passes code -1 and the error text to ErrorDispatcher. A null
 * listener ignores both.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.ErrorDispatcher;

public final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
   public final StatusListener listener;

   public CameraSwitchListener(StatusListener listener) {
      this.listener = listener;
   }

   @Override
   public final void onCameraSwitchDone(boolean isFrontCamera) {
      if (this.listener != null) {
         this.listener.onSuccess();
      }
   }

   @Override
   public final void onCameraSwitchError(String errorDescription) {
      if (this.listener != null) {
         ErrorDispatcher.dispatch(-1, errorDescription, this.listener);
      }
   }
}
