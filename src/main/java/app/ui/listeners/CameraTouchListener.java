/*
 * Turns a finished tap on a side strip into one zoom step. The new percentage is clamped to the
 * fragment's zoom range, then applied to the camera, mirrored on the seek bar, stored and shown in
 * the label.
 */
package app.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

import de.brirovex.makeacopy.ui.camera.CameraFragment;

/** Tap strips at the sides of the camera preview: kind 0 (left) zooms out one step, kind 1 (right) zooms in. */
public final class CameraTouchListener implements View.OnTouchListener {
  private static final int STEP_PERCENT = 25;
  public final CameraFragment f;
  public final int kind;

  public CameraTouchListener(CameraFragment fragment, int kind) {
    this.f = fragment;
    this.kind = kind;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Claiming ACTION_DOWN is what makes the view deliver the matching ACTION_UP; other actions
    // are passed on.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
    if (event.getActionMasked() != MotionEvent.ACTION_UP) return false;
    v.performClick();
    // Without a camera or a zoom range the tap does nothing.
    if (f.binding == null || f.camera == null || f.zoomMaxPercent <= CameraFragment.ZOOM_MIN_PERCENT) {
      return true;
    }
    int step = kind == 0 ? -STEP_PERCENT : STEP_PERCENT;
    // Example: at zoomPercent 90 with zoomMaxPercent 100, kind 1 gives min(100, 115), which is
    // 100.
    int percent =
        Math.max(CameraFragment.ZOOM_MIN_PERCENT, Math.min(f.zoomMaxPercent, f.zoomPercent + step));
    f.applyZoom(f.zoomBase, percent);
    // The seek bar counts from ZOOM_MIN_PERCENT, so its progress is the percentage minus that
    // minimum.
    f.binding.zoomSeekBar.setProgress(percent - CameraFragment.ZOOM_MIN_PERCENT);
    f.saveZoomPercent(percent);
    f.updateZoomLabel(percent);
    return true;
  }
}
