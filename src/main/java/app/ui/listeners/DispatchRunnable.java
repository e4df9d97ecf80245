/*
 * Carries a result from a worker into UI objects when run, chosen by kind: 0 puts a page thumbnail
 * into a ThumbnailAdapter, 1 shows a page preview on a ScanDetailsFragment; other kinds do
 * nothing.
 */
package app.ui.listeners;

import android.graphics.Bitmap;
import android.view.View;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

public final class DispatchRunnable implements Runnable {
  public final int kind;

  public final Object target;
  public final int index;
  public final Object value;

  public DispatchRunnable(Object target, int index, Object value, int kind) {
    this.kind = kind;
    this.target = target;
    this.index = index;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          // Store a rendered page thumbnail and refresh its row
          ThumbnailAdapter adapter = (ThumbnailAdapter) target;
          Bitmap thumb = (Bitmap) value;
          int idx = index;
          // An index outside the array is dropped without any refresh.
          if (idx >= 0 && idx < adapter.thumbnails.length) {
            adapter.thumbnails[idx] = thumb;
            adapter.notifyItemChanged(idx);
          }
          return;
        }
      case 1:
        {
          ScanDetailsFragment fragment = (ScanDetailsFragment) target;
          Bitmap bitmap = (Bitmap) value;
          // The page index is recorded and updateUi runs even when there is no bitmap or no image
          // view to show it in.
          fragment.currentPage = index;
          if (bitmap != null && fragment.previewImage != null) {
            fragment.previewImage.setImageBitmap(bitmap);
            fragment.previewImage.setVisibility(View.VISIBLE);
          }
          fragment.updateUi();
          return;
        }
    }
  }
}
