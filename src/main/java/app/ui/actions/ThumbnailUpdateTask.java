/*
 * Puts a decoded bitmap into the ScanDetailsFragment's preview image. Kind 0 treats a null bitmap
 * as no preview. Other kinds keep the current image and then call onPreviewReady.
 */
package app.ui.actions;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

public final class ThumbnailUpdateTask implements Runnable {
  public final int kind;
  public final ScanDetailsFragment f;
  public final Bitmap bmp;

  public ThumbnailUpdateTask(ScanDetailsFragment f, Bitmap bmp, int kind) {
    this.kind = kind;
    this.f = f;
    this.bmp = bmp;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          ImageView preview = f.previewImage;
          if (preview != null) {
            if (bmp != null) {
              preview.setImageBitmap(bmp);
              f.previewImage.setVisibility(View.VISIBLE);
            } else {
              // Clearing the drawable as well as hiding it drops the earlier image when decoding
              // failed.
              preview.setImageDrawable(null);
              f.previewImage.setVisibility(View.GONE);
            }
          }
          return;
        }
      default:
        {
          if (bmp != null) {
            ImageView preview = f.previewImage;
            if (preview != null) {
              preview.setImageBitmap(bmp);
              f.previewImage.setVisibility(View.VISIBLE);
            }
          }
          // Called whether or not a bitmap was shown.
          f.onPreviewReady();
          return;
        }
    }
  }
}
