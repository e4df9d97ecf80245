/*
 * Maps SeekBar progress to a zoom percent by adding a fixed offset. Zoom is applied live only
 * during user drags, and the percent is saved and labelled once the drag ends. base is passed
 * through unchanged to applyZoom.
 */
package app.ui.listeners;

import android.widget.SeekBar;

import de.brirovex.makeacopy.ui.camera.CameraFragment;

/** SeekBar listener for zoom progress. */
public final class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final CameraFragment f;
  public final int offset;
  public final float base;

  public ZoomSeekListener(CameraFragment fragment, int offset, float base) {
    this.f = fragment;
    this.offset = offset;
    this.base = base;
  }

  @Override
  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    if (!fromUser) return;
    // With an offset of 10, a progress of 40 gives a percent of 50.
    int percent = progress + offset;
    f.applyZoom(base, percent);
  }

  @Override
  public void onStartTrackingTouch(SeekBar bar) {}

  @Override
  public void onStopTrackingTouch(SeekBar bar) {
    int percent = bar.getProgress() + offset;
    f.saveZoomPercent(percent);
    f.updateZoomLabel(percent);
  }
}
