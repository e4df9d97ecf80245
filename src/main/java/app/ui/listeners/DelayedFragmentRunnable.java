/*
 * Starts the camera again once the delay is over. kind only chooses the log message; both kinds
 * call the same startCamera.
 */
package app.ui.listeners;

import android.util.Log;

import de.brirovex.makeacopy.ui.camera.CameraFragment;

/**
 * The one retry of the camera start, posted 3 s after a failed start (UiTaskRunnable kind 1): kind 3
 * after the camera stayed null, kind 5 after an exception.
 */
public final class DelayedFragmentRunnable implements Runnable {
  public final CameraFragment f;
  public final int kind;

  public DelayedFragmentRunnable(CameraFragment fragment, int kind) {
    this.f = fragment;
    this.kind = kind;
  }

  @Override
  public void run() {
    // A screen that was left meanwhile is not restarted.
    if (f.released || !f.isAdded() || f.binding == null) return;
    // Every kind other than 3 logs the error wording.
    Log.i("CameraFragment", kind == 3 ? "Retrying camera bind" : "Retrying camera start after error");
    f.startCamera();
  }
}
