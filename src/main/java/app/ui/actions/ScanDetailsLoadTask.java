/*
 * Cover work for a scan, selected by kind. Kind 0 stores a new cover path in the scans repository,
 * then posts ScanDetailsTask kind 1 to the UI thread. Kind 1 decodes a preview bitmap from a file
 * path or content URI and posts it in a ThumbnailUpdateTask. Other kinds show a toast naming the
 * path. Posting is skipped once the fragment is no longer added.
 */
package app.ui.actions;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import app.library.repo.LibraryRepo;
import app.media.ImageUtils;
import uiutils.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import de.brirovex.makeacopy.R;

public final class ScanDetailsLoadTask implements Runnable {
  public final int kind;
  public final ScanDetailsFragment f;
  public final String newCoverPath;

  public ScanDetailsLoadTask(ScanDetailsFragment f, String newCoverPath, int kind) {
    this.kind = kind;
    this.f = f;
    this.newCoverPath = newCoverPath;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          try {
            LibraryRepo repository = f.scansRepository;
            // Throws when detached, so the stored path is left unchanged. A failed update skips
            // the cover-updated step.
            f.requireContext();
            repository.updateCoverPath(f.requireContext(), f.scanId, newCoverPath);
          } catch (Throwable e) {
            return;
          }
          // isAdded guards requireActivity, which throws once the fragment is detached.
          if (f.isAdded()) {
            f.requireActivity().runOnUiThread(new ScanDetailsTask(f, 1));
          }
          return;
        }
      case 1:
        {
          Bitmap bitmap = null;
          try {
            File file = new File(newCoverPath);
            // A path naming an existing file goes to ImageUtils.decodeSampledBitmap with 1080 and
            // 1080; any other string is parsed as a URI.
            if (file.exists() && file.isFile()) {
              bitmap = ImageUtils.decodeSampledBitmap(1080, 1080, newCoverPath);
            } else {
              Uri uri = Uri.parse(newCoverPath);
              ContentResolver resolver = f.requireContext().getContentResolver();
              String type = null;
              try {
                type = resolver.getType(uri);
              } catch (Throwable e) {
              }
              // && binds before ||, so isPdfUri decides whenever the type is null or not a PDF
              // type; a type such as application/x-pdf passes through the contains test.
              if (type != null
                      && ("application/pdf".equalsIgnoreCase(type)
                          || type.toLowerCase(Locale.ROOT).contains("pdf"))
                  || ScanDetailsFragment.isPdfUri(uri)) {
                bitmap = f.renderPdfPreview(uri);
              } else {
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream stream = resolver.openInputStream(uri)) {
                  if (stream != null) {
                    // Reduced-size preview to save memory.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Sample size 2 halves each side, and RGB_565 uses 2 bytes per pixel. A 4000
                    // by 3000 image becomes 2000 by 1500, about 6 MB instead of 48 MB.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                  }
                }
              }
            }
          } catch (Throwable e) {
          }
          // Any failure above leaves bitmap null, which ThumbnailUpdateTask kind 0 turns into a
          // hidden preview.
          if (f.isAdded()) {
            f.requireActivity().runOnUiThread(new ThumbnailUpdateTask(f, bitmap, 0));
          }
          return;
        }
      default:
        {
          ToastUtils.showText(f.requireContext(), f.getString(R.string.details_cover_error, newCoverPath), Toast.LENGTH_SHORT);
          return;
        }
    }
  }
}
