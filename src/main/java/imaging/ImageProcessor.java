/*
 * Wraps OpenCV filters as static methods: each converts the Bitmap into Mats, works on grey or
 * per-channel 8-bit data, and converts back through toBitmap or Utils.matToBitmap. init must have
 * loaded the native library before any other method runs. The Bitmap methods catch every
 * Throwable: binarize, toGrayscale, magicColor and ocrBinarize then return null, while deskew
 * returns its input. Every Mat they create is released in a finally block, also on failure.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

import app.scan.ScanUtils;
import processing.BinarizeOptions;

/**
 * The page filters on OpenCV: black and white (classic or robust), grey, colour enhancement,
 * "magic colour" and deskew. Bitmaps go in and come out as ARGB_8888; the Bitmap filters return
 * null when OpenCV fails, and the callers keep their image then.
 */
public final class ImageProcessor {
  /**
   * Set only after Loader.load returns, so a load that throws leaves it false and the next init
   * tries again.
   */
  public static volatile boolean initialized;

  private ImageProcessor() {}

  /** Loads OpenCV's native library once. */
  public static synchronized void init(Context context) {
    // The check sits inside the synchronized method, so two threads calling at once load the
    // library only once.
    if (initialized) return;
    Loader.load(opencv_java.class);
    initialized = true;
  }

  /** Deskews the page when options.deskew is set, then converts it to black and white. */
  public static Bitmap process(Bitmap src, BinarizeOptions options) {
    if (src == null) return null;
    Bitmap straight = options.deskew ? deskew(src) : src;
    // binarize returns null when OpenCV fails, so process can return null as well.
    return binarize(straight != null ? straight : src, options);
  }

  /**
   * Black and white for OCR: the paper's brightness is evened out first (shadows, uneven light),
   * then the robust threshold runs.
   */
  public static Bitmap ocrBinarize(Bitmap src, boolean rtlText) {
    if (src == null) return null;
    Mat gray = new Mat();
    Mat background = new Mat();
    try {
      toGrayMat(src, gray);
      // background is only scratch space for flattenBackground and is released in the finally
      // block.
      flattenBackground(gray, background);
      // Fresh default options are used, with only rtlText taken from the caller.
      BinarizeOptions options = new BinarizeOptions();
      options.rtlText = rtlText;
      return threshold(gray, options);
    } catch (Throwable t) {
      return null;
    } finally {
      gray.release();
      background.release();
    }
  }

  /** Black and white by the options (see BinarizeOptions). */
  public static Bitmap binarize(Bitmap src, BinarizeOptions options) {
    if (src == null) return null;
    Mat gray = new Mat();
    try {
      toGrayMat(src, gray);
      // Null options fall back to the defaults.
      return threshold(gray, options != null ? options : new BinarizeOptions());
    } catch (Throwable t) {
      return null;
    } finally {
      gray.release();
    }
  }

  /** Black and white in place on a BGR Mat (the page filter of ScanUtils). */
  public static void binarize(Mat bgr) {
    ScanUtils.binarizeMat(bgr);
  }

  public static Bitmap toGrayscale(Bitmap src) {
    if (src == null) return null;
    Mat gray = new Mat();
    try {
      toGrayMat(src, gray);
      // toBitmap expands the grey values into a four-channel ARGB_8888 bitmap of the same size,
      // with all colour channels equal.
      return toBitmap(gray);
    } catch (Throwable t) {
      return null;
    } finally {
      gray.release();
    }
  }

  /** Stronger local contrast (CLAHE on the lightness), in place on a BGR Mat; colours are kept. */
  public static void enhance(Mat bgr) {
    // Unlike the Bitmap filters, enhance lets OpenCV exceptions reach the caller; only the Mats
    // are released.
    Mat lab = new Mat();
    List<Mat> channels = new ArrayList<>();
    try {
      Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab);
      Core.split(lab, channels);
      // The clip limit is 2.0 over an 8 by 8 grid of tiles. Only channel 0, the L lightness, is
      // equalised, so the a and b channels and the hue stay as they were.
      CLAHE clahe = Imgproc.createCLAHE(2.0, new Size(8, 8));
      clahe.apply(channels.get(0), channels.get(0));
      Core.merge(channels, lab);
      Imgproc.cvtColor(lab, bgr, Imgproc.COLOR_Lab2BGR);
    } finally {
      lab.release();
      for (Mat m : channels) m.release();
    }
  }

  /**
   * Paper made white and ink kept: each colour channel is divided by its own smoothed background,
   * so shadows and tint disappear. With grayscale set the result is grey.
   */
  public static Bitmap magicColor(Bitmap src, boolean grayscale) {
    if (src == null) return null;
    Mat rgba = new Mat();
    Mat rgb = new Mat();
    List<Mat> channels = new ArrayList<>();
    Mat background = new Mat();
    try {
      Utils.bitmapToMat(src, rgba);
      // Alpha is dropped, so only the three colour channels are flattened.
      Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
      Core.split(rgb, channels);
      // The same background Mat serves every channel, because flattenBackground overwrites it each
      // time.
      for (Mat channel : channels) flattenBackground(channel, background);
      Core.merge(channels, rgb);
      if (grayscale) {
        Imgproc.cvtColor(rgb, rgb, Imgproc.COLOR_RGB2GRAY);
        return toBitmap(rgb);
      }
      Imgproc.cvtColor(rgb, rgba, Imgproc.COLOR_RGB2RGBA);
      Bitmap out = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
      Utils.matToBitmap(rgba, out);
      return out;
    } catch (Throwable t) {
      return null;
    } finally {
      rgba.release();
      rgb.release();
      background.release();
      for (Mat m : channels) m.release();
    }
  }

  /**
   * The page turned by the skew of its text lines (the angle of the smallest rectangle around the
   * ink), when that is between 0.3 and 15 degrees; the original otherwise. Uncovered corners are
   * white.
   */
  public static Bitmap deskew(Bitmap src) {
    if (src == null) return null;
    Mat rgba = new Mat();
    Mat gray = new Mat();
    Mat small = new Mat();
    Mat ink = new Mat();
    MatOfPoint points = new MatOfPoint();
    MatOfPoint2f points2f = new MatOfPoint2f();
    Mat rotation = null;
    try {
      Utils.bitmapToMat(src, rgba);
      Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
      // The angle is measured on a copy at most 1000 px wide, which is plenty for it.
      double scale = Math.min(1.0, 1000.0 / Math.max(gray.cols(), gray.rows()));
      Imgproc.resize(gray, small, new Size(gray.cols() * scale, gray.rows() * scale));
      // Otsu with INV makes dark ink non-zero and paper zero, so findNonZero collects the ink
      // pixels.
      Imgproc.threshold(small, ink, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
      Core.findNonZero(ink, points);
      // With fewer than 10 ink points there is too little to measure, and the same bitmap object
      // is returned.
      if (points.rows() < 10) return src;
      points.convertTo(points2f, CvType.CV_32FC2);
      RotatedRect box = Imgproc.minAreaRect(points2f);
      double angle = box.angle;
      // minAreaRect reports 0..90 (OpenCV 4.5+) or -90..0; both are folded into -45..45.
      while (angle > 45) angle -= 90;
      while (angle < -45) angle += 90;
      // Example: a reported 88 degrees folds to -2 and the page is turned. An angle of 0.1 or 20
      // degrees returns src unchanged.
      if (Math.abs(angle) < 0.3 || Math.abs(angle) > 15) return src;
      Point center = new Point(rgba.cols() / 2.0, rgba.rows() / 2.0);
      // The angle found on the small copy applies unchanged, since uniform scaling keeps angles.
      // Scale 1.0 keeps the size, so corners that turn out of the frame are cut off.
      rotation = Imgproc.getRotationMatrix2D(center, angle, 1.0);
      // Rotating in place keeps the input size, and areas with no source pixel get the opaque
      // white border value.
      Imgproc.warpAffine(
          rgba, rgba, rotation, rgba.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT,
          new Scalar(255, 255, 255, 255));
      Bitmap out = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
      Utils.matToBitmap(rgba, out);
      return out;
    } catch (Throwable t) {
      // On failure the caller gets its own bitmap back, not null, unlike the other Bitmap filters.
      return src;
    } finally {
      rgba.release();
      gray.release();
      small.release();
      ink.release();
      points.release();
      points2f.release();
      if (rotation != null) rotation.release();
    }
  }

  private static void toGrayMat(Bitmap src, Mat gray) {
    Mat rgba = new Mat();
    try {
      Utils.bitmapToMat(src, rgba);
      Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
    } finally {
      rgba.release();
    }
  }

  /** Divides the 8-bit channel by its background (the ink closed away and smoothed), in place. */
  private static void flattenBackground(Mat channel, Mat background) {
    // The kernel side is about 1/30 of the shorter side, made odd by |1, and at least 15. A 1200
    // px side gives 40|1 = 41; a 300 px side gives 10|1 = 11, which is raised to 15.
    int k = Math.max(15, (Math.min(channel.cols(), channel.rows()) / 30) | 1);
    Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(k, k));
    try {
      // Closing (dilate then erode) with a kernel wider than the strokes fills the dark ink with
      // the surrounding paper, which leaves a map of the paper's brightness.
      Imgproc.morphologyEx(channel, background, Imgproc.MORPH_CLOSE, kernel);
      Imgproc.medianBlur(background, background, 21);
      // This computes channel * 255 / background, so paper equal to its background becomes 255 and
      // ink stays dark in proportion. For example, ink of 60 on a shaded background of 150 gives
      // 102. OpenCV gives 0 where the background is 0.
      Core.divide(channel, background, channel, 255);
    } finally {
      kernel.release();
    }
  }

  /** Thresholds an 8-bit grey Mat (changed in place) by the options; an ARGB_8888 bitmap. */
  private static Bitmap threshold(Mat gray, BinarizeOptions options) {
    // denoise blurs before thresholding and median-filters after it, further down.
    if (options.denoise) Imgproc.GaussianBlur(gray, gray, new Size(3, 3), 0);
    // Classic mode always uses one global Otsu threshold, whatever adaptive says.
    if (options.mode == BinarizeOptions.MODE_CLASSIC || !options.adaptive) {
      Imgproc.threshold(gray, gray, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
    } else {
      // The neighbourhood is about a twelfth of an inch: 25 px at 300 dpi.
      int dpi = options.dpi > 0 ? options.dpi : 300;
      // adaptiveThreshold needs an odd block, so the block is odd and at least 11. 600 dpi gives
      // 50|1 = 51, and 96 dpi gives 8|1 = 9, which is raised to 11.
      int block = Math.max(11, (dpi / 12) | 1);
      // The constant 15 is subtracted from the Gaussian-weighted local mean, so a pixel turns
      // black only when it is at least 15 darker than its neighbourhood.
      Imgproc.adaptiveThreshold(
          gray, gray, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, block, 15);
    }
    // Single dark or light pixels are removed; right-to-left scripts keep them (dots, diacritics).
    if (options.denoise && !options.rtlText) Imgproc.medianBlur(gray, gray, 3);
    return toBitmap(gray);
  }

  private static Bitmap toBitmap(Mat gray) {
    Mat rgba = new Mat();
    try {
      // The single grey channel is copied to R, G and B, with alpha set to 255.
      Imgproc.cvtColor(gray, rgba, Imgproc.COLOR_GRAY2RGBA);
      Bitmap out = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
      Utils.matToBitmap(rgba, out);
      return out;
    } finally {
      rgba.release();
    }
  }
}
