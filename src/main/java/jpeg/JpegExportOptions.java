/*
 * Holds one export page treatment as an int from 0 to 6, and the constants follow the order of
 * MODE_NAMES. An instance cannot change once it is built, so each export reads a single fixed
 * mode.
 */
package jpeg;

/**
 * What a JPEG (or ZIP of JPEGs) export does to each page, by the "jpeg_mode" setting. The mode
 * numbers are the positions of the names in {@link #MODE_NAMES} (common.ExportUtils.parseJpegMode);
 * filter.FilterModes.filterFor maps them to the filters of ScanUtils.exportJpeg.
 */
public final class JpegExportOptions {
  public static final int MODE_AUTO = 0;
  public static final int MODE_NONE = 1;
  public static final int MODE_BW = 2;
  public static final int MODE_BW_COMPACT = 3;
  public static final int MODE_BW_ROBUST = 4;
  public static final int MODE_BW_OCR = 5;
  public static final int MODE_MAGIC_COLOR = 6;

  /**
   * AUTO: colours enhanced. NONE: the page as it is. BW: black and white. BW_COMPACT: black and
   * white with a plain threshold, stored at a lower JPEG quality. BW_ROBUST, BW_OCR: black and
   * white that copes with shadows and uneven light. MAGIC_COLOR: paper made white, ink kept.
   */
  public static final String[] MODE_NAMES = {
    "AUTO", "NONE", "BW", "BW_COMPACT", "BW_ROBUST", "BW_OCR", "MAGIC_COLOR"
  };

  /**
   * The constructor does not check the range, so any int is stored as it is given.
   */
  public final int mode;

  public JpegExportOptions(int mode) {
    this.mode = mode;
  }
}
