/*
 * Tries the Uri first and falls back to the file name when the Uri is null or does not decode.
 * Both paths limit the decode size through ImageUtils' power-of-two sampling against MAX_SIDE. On
 * the Uri path, errors, including running out of memory, are logged and become null.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import app.media.ImageUtils;

/**
 * Loads the document image the export screen starts from: the content or file Uri when there is
 * one, otherwise the named file (absolute, or in the app's files folder). Sampled down by powers
 * of two while both sides stay at least 4096 px; null when nothing can be decoded.
 */
public final class BitmapLoader {
  private static final String TAG = "BitmapLoader";
  /**
   * The same bound is passed as both the width and the height limit to ImageUtils.
   */
  private static final int MAX_SIDE = 4096;

  private BitmapLoader() {}

  public static Bitmap load(Context context, String filename, Uri uri) {
    if (uri != null) {
      Bitmap fromUri = decodeUri(context, uri);
      if (fromUri != null) return fromUri;
    }
    if (filename != null && !filename.isEmpty()) {
      File file = new File(filename);
      // A relative name resolves under getFilesDir(); for example "scan.jpg" becomes the files
      // folder plus "/scan.jpg".
      if (!file.isAbsolute()) file = new File(context.getFilesDir(), filename);
      return ImageUtils.decodeSampledBitmap(MAX_SIDE, MAX_SIDE, file.getPath());
    }
    return null;
  }

  private static Bitmap decodeUri(Context context, Uri uri) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
        if (in == null) return null;
        // The first pass reads only the size. The stream cannot be rewound, so the Uri is opened a
        // second time for the real decode.
        BitmapFactory.decodeStream(in, null, bounds);
      }
      // A stream that is not a decodable image leaves the bounds non-positive, and the load ends
      // here.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The sample size is computed from the full image size against MAX_SIDE on both sides.
      options.inSampleSize = ImageUtils.sampleSize(bounds.outWidth, bounds.outHeight, MAX_SIDE, MAX_SIDE);
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
        return in != null ? BitmapFactory.decodeStream(in, null, options) : null;
      }
    } catch (Exception | OutOfMemoryError e) {
      Log.w(TAG, "Could not load " + uri, e);
      return null;
    }
  }
}
