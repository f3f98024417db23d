/*
 * Handles the outcome of a switch to a camera chosen by name and relays it to an optional
 * listener. A finished switch calls onSuccess, and a failure passes code -1 and the error text to
 * ErrorDispatcher. A null listener ignores both outcomes.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.ErrorDispatcher;

public final class CameraSwitchListenerWithName implements CameraVideoCapturer.CameraSwitchHandler {
   public final StatusListener listener;

   public CameraSwitchListenerWithName(StatusListener listener) {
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
