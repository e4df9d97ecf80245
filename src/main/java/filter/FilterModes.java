/*
 * Collapses the JPEG export modes into filter numbers for the ScanUtils JPEG export. The plain and
 * compact black-and-white modes share one filter, and the robust and OCR modes share another.
 */
package filter;

import jpeg.JpegExportOptions;

/** Maps a JPEG export mode to the filter that ScanUtils.exportJpeg/exportJpegToStream apply. */
public final class FilterModes {
  private FilterModes() {}

  /** 1 colour enhance, 2 black and white (classic), 3 robust black and white, 4 magic colour, 0 none. */
  public static int filterFor(int mode) {
    switch (mode) {
      case JpegExportOptions.MODE_AUTO:
        return 1;
      case JpegExportOptions.MODE_BW:
      case JpegExportOptions.MODE_BW_COMPACT:
        return 2;
      case JpegExportOptions.MODE_BW_ROBUST:
      case JpegExportOptions.MODE_BW_OCR:
        return 3;
      case JpegExportOptions.MODE_MAGIC_COLOR:
        return 4;
      default:
        // Any mode not listed, including unknown values, means no filter.
        return 0;
    }
  }
}
