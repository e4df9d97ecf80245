package app.ui.listeners;

import android.content.DialogInterface;

import de.brirovex.makeacopy.ui.camera.CameraFragment;

/** Dialog click listener that starts the camera when a start is pending. */
public final class CameraDialogClickListener implements DialogInterface.OnClickListener {
  public final CameraFragment f;

  public CameraDialogClickListener(CameraFragment fragment) {
    this.f = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A released fragment never restarts the camera. Otherwise the camera starts only if a start
    // was deferred, whichever button was pressed.
    if (f.released) return;
    if (f.pendingStart) {
      f.startCamera();
    }
  }
}
