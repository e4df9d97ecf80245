/*
 * Rasterizes one PdfRenderer page into a white-backed ARGB bitmap, at print resolution or as a
 * small thumbnail, and guards posting work to a fragment's activity.
 */
package app.ui.listeners;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;

import androidx.fragment.app.Fragment;

public abstract class PdfPageRenderer {

  // Renders at 300 dpi (PDF units are 72 per inch), capped at 4096 px per side
  public static Bitmap renderFullPage(PdfRenderer renderer, int pageIndex) {
    PdfRenderer.Page page = renderer.openPage(pageIndex);
    // The page is closed even when allocating or rendering throws, so later pages can open.
    try {
      // An A4 page of 595x842 points gives about 2479x3508 pixels.
      float scale = 300f / 72f;
      int w = (int) (page.getWidth() * scale);
      int h = (int) (page.getHeight() * scale);
      if (w > 4096 || h > 4096) {
        // Scaling by the smaller ratio keeps the aspect: about 6000x3000 pixels becomes about
        // 4096x2048, and the render scale shrinks by the same factor.
        float downscale = Math.min(4096.0f / w, 4096.0f / h);
        w = (int) (w * downscale);
        h = (int) (h * downscale);
        scale *= downscale;
      }
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      // New bitmaps are transparent, so this makes areas the page does not paint come out white.
      bitmap.eraseColor(Color.WHITE);
      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      return bitmap;
    } finally {
      page.close();
    }
  }

  public static Bitmap renderThumbnail(PdfRenderer renderer, int pageIndex) {
    PdfRenderer.Page page = renderer.openPage(pageIndex);
    try {
      int pw = page.getWidth();
      int ph = page.getHeight();
      int target = 200;
      // Fits the page inside 200x200 keeping its aspect: A4 becomes about 141x200.
      float scale = Math.min((float) target / pw, (float) target / ph);
      int w = (int) (pw * scale);
      int h = (int) (ph * scale);
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.WHITE);
      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      return bitmap;
    } finally {
      page.close();
    }
  }

  public static void runOnUiThreadIfAdded(Fragment fragment, Runnable runnable) {
    // requireActivity throws when detached, so the check comes first; a runnable for a detached
    // fragment is dropped.
    if (!fragment.isAdded()) return;
    Activity activity = fragment.requireActivity();
    activity.runOnUiThread(runnable);
  }
}
