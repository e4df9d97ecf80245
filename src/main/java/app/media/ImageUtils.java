/*
 * Two-pass decoding: a bounds-only decode reads the file's size, then sampleSize() picks the
 * power-of-two reduction and a second decode produces the pixels.
 */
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
    // With inJustDecodeBounds no pixels are allocated; a file that cannot be decoded leaves
    // outWidth and outHeight not positive, which the next check rejects.
    BitmapFactory.decodeFile(path, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, reqW, reqH);
    return BitmapFactory.decodeFile(path, options);
  }

  /** The largest power-of-two sample size that keeps both sides at least reqW by reqH. */
  public static int sampleSize(int width, int height, int reqW, int reqH) {
    int sample = 1;
    // Tests the next doubling before taking it: 9920x14032 for 2480x3508 goes 1, 2, 4 and stops,
    // since 9920 / 8 = 1240 is too small. An image already smaller than the request keeps 1.
    while (width / (sample * 2) >= reqW && height / (sample * 2) >= reqH) {
      sample *= 2;
    }
    return sample;
  }
}
