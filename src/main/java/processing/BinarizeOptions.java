/*
 * A mutable bundle of public fields that callers set before they hand it to the binariser. Nothing
 * here checks that the fields fit together.
 */
package processing;

/**
 * Options of the black-and-white conversion (imaging.ImageProcessor.binarize/process). The
 * defaults are the robust conversion: locally adaptive threshold, speck removal, deskew. mode 2 is
 * the classic conversion: one global (Otsu) threshold for the whole page.
 */
public class BinarizeOptions {
  public static final int MODE_ROBUST = 1;
  public static final int MODE_CLASSIC = 2;

  /**
   * Either MODE_ROBUST or MODE_CLASSIC. Under MODE_CLASSIC, the adaptive flag has no effect.
   */
  public int mode = MODE_ROBUST;
  /** Threshold per neighbourhood instead of one for the page (robust mode only). */
  public boolean adaptive = true;
  /** Smooths sensor noise before and removes isolated specks after thresholding. */
  public boolean denoise = true;
  /** Straightens a slightly rotated page first (process only). */
  public boolean deskew = true;
  /** Right-to-left scripts: their dots and diacritics are kept, so no specks are removed. */
  public boolean rtlText = false;
  /** Resolution of the page; sizes the neighbourhood of the adaptive threshold. */
  public int dpi = 300;
}
