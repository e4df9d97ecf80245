/*
 * An immutable snapshot of one page, so any change means building a new ScanRecord. The image can
 * be held in memory through bitmap or as files through imagePath and thumbPath, and readers fall
 * back from one to the other.
 */
package session;

import android.graphics.Bitmap;

/**
 * One page of the document being put together: its image (in memory and/or as files under
 * files/scans/&lt;id&gt;), its rotation and the OCR data stored with it. The export screen's page list
 * holds these; ScanUtils.persistScan writes them to storage and ScanRegistry keeps the stored ones.
 * orientationMode "metadata" means rotationDegrees still has to be applied to the image,
 * "baked" means the stored image file already has it.
 */
public final class ScanRecord {
  public final String id;
  public final String imagePath;
  /**
   * Whether this still has to be applied depends on orientationMode.
   */
  public final int rotationDegrees;
  /**
   * This is read according to ocrFormat.
   */
  public final String ocrPath;
  /** "plain" (text.txt) or "words_json" (words.json), or null without OCR data. */
  public final String ocrFormat;
  /**
   * Readers such as PageAdapter try this before imagePath when bitmap is null.
   */
  public final String thumbPath;
  public final long createdAt;
  public final int width;
  public final int height;
  /**
   * This may be null once the page lives only in files.
   */
  public final Bitmap bitmap;
  public final int version;
  public final String orientationMode;

  public ScanRecord(
      String id,
      String imagePath,
      int rotationDegrees,
      String ocrPath,
      String ocrFormat,
      String thumbPath,
      long createdAt,
      int width,
      int height,
      Bitmap bitmap,
      int version,
      String orientationMode) {
    this.id = id;
    this.imagePath = imagePath;
    this.rotationDegrees = rotationDegrees;
    this.ocrPath = ocrPath;
    this.ocrFormat = ocrFormat;
    this.thumbPath = thumbPath;
    this.createdAt = createdAt;
    this.width = width;
    this.height = height;
    this.bitmap = bitmap;
    this.version = version;
    this.orientationMode = orientationMode;
  }
}
