/*
 * Copies the lens focus distance from each completed capture result into the camera fragment's
 * focusDistance field.
 */
package app.ui.listeners;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import de.brirovex.makeacopy.ui.camera.CameraFragment;

/**
 * Capture callback that records the reported lens focus distance.
 */
public final class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback {
  public final CameraFragment f;

  public FocusCaptureCallback(CameraFragment fragment) {
    super();
    this.f = fragment;
  }

  @Override
  public void onCaptureCompleted(
      CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    Float dist = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
    // Results whose metadata lacks this key return null and leave the last stored distance
    // unchanged.
    if (dist != null) {
      // Store the current focus distance
      f.focusDistance = dist;
    }
  }
}
