package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Image file decoding for previews: decodes a file at the smallest size that still covers the requested bounds. */
public final class ImageUtils {
  private ImageUtils() {}

  /**
   * Decodes the image file at path, sampled down by a power of two while both sides stay at least
   * reqW by reqH, e.g. a 4000x3000 photo for 1080x1080 is decoded at 2000x1500. Returns null when
   * the file is missing or not an image.
   */
  public static Bitmap decodeSampledBitmap(int reqW, int reqH, String path) {
    if (path == null) return null;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    int sample = 1;
    while (bounds.outWidth / (sample * 2) >= reqW && bounds.outHeight / (sample * 2) >= reqH) {
      sample *= 2;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sample;
    return BitmapFactory.decodeFile(path, options);
  }
}
