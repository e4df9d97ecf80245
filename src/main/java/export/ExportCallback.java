/*
 * Runs one export on whatever thread calls run, chosen by kind, and always posts finish to the
 * main thread with the outcome, even after an exception or running out of memory. finish records
 * the target as the last export and updates the state and status text. For a PDF it also passes
 * the saved name, page count and uri on to the fragment. The work reads its settings from the
 * 'export_options' preferences on each run, so it sees options changed just before the export
 * started.
 */
package export;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.ocr2.RecognizedWord;
import app.scan.ScanUtils;
import common.ExportUtils;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.export.ExportFragment;
import jpeg.JpegExportOptions;
import session.ScanRecord;
import uiutils.ToastUtils;
import util.FeatureFlags;

/**
 * One export run, off the main thread (kind as in ResultCallback): 0 a searchable PDF of all pages
 * (ScanUtils.createSearchablePdf for one page, createMultiPagePdf for several, which reports each
 * page through this callback's fragment), 2 one JPEG, 3 a ZIP of one JPEG per page. The black and
 * white or JPEG mode comes from the export options; the OCR words stored with each page form the
 * PDF's text layer when includeOcr is set. The result is shown on the screen; a saved PDF is
 * added to the library (ExportFragment.startPdfExport).
 */
public final class ExportCallback implements Runnable {
  private static final String TAG = "ExportCallback";
  /**
   * The longest side, in pixels, of each page in JPEG and ZIP exports.
   */
  private static final int MAX_SIDE = 4096;
  private static final int PDF_DPI = 300;

  public final ExportFragment fragment;
  public final Context appContext;
  public final Uri target;
  public final int kind;
  public final List<ScanRecord> pages;
  public final boolean includeOcr;

  public ExportCallback(
      ExportFragment fragment,
      Context appContext,
      Uri target,
      int kind,
      List<ScanRecord> pages,
      boolean includeOcr) {
    this.fragment = fragment;
    this.appContext = appContext;
    this.target = target;
    this.kind = kind;
    this.pages = pages;
    this.includeOcr = includeOcr;
  }

  @Override
  public void run() {
    boolean ok;
    try {
      switch (kind) {
        case 0:
          ok = exportPdf();
          break;
        case 2:
          ok = exportJpeg();
          break;
        case 3:
          ok = exportZip();
          break;
        default:
          ok = false;
      }
    } catch (Exception | OutOfMemoryError e) {
      // Running out of memory is caught as well, since the pages are held as bitmaps; either way
      // the export counts as failed.
      Log.e(TAG, "Export failed", e);
      ok = false;
    }
    // Copied into an effectively final local so the lambda can use it.
    boolean success = ok;
    fragment.runOnMainThread(() -> finish(success));
  }

  private void finish(boolean ok) {
    ExportFragment f = fragment;
    // Only a successful run replaces the last export, so sharing still offers the previous file
    // after a failure.
    if (ok) f.exportViewModel.setLastExportUri(target);
    f.exportViewModel.setExportState(ok ? ExportViewModel.STATE_DONE : ExportViewModel.STATE_FAILED);
    if (ok) {
      f.exportViewModel.statusText.setValue(f.getString(R.string.done));
      ToastUtils.showResource(f.requireContext(), R.string.done, Toast.LENGTH_SHORT);
      // The saved document's name names the scan in the library and the next TXT export.
      f.documentName = FeatureFlags.getDisplayName(f.requireContext(), target);
      // Only PDFs go on to the library step; JPEG and ZIP stop here.
      if (kind == 0) f.startPdfExport(f.documentName, pages.size(), target);
    } else {
      String message = f.getString(R.string.error_export, String.valueOf(target));
      f.exportViewModel.statusText.setValue(message);
      ToastUtils.showText(f.requireContext(), message, Toast.LENGTH_SHORT);
    }
  }

  private boolean exportPdf() {
    SharedPreferences prefs = appContext.getSharedPreferences("export_options", Context.MODE_PRIVATE);
    // Mode values, with case ignored: null or unknown is colour, 'GRAYSCALE' is grey without
    // binarising, 'CLASSIC' binarises with mode 2, 'ROBUST' with 1 and 'OCR_ROBUST' with 0.
    String bwMode = prefs.getString("pdf_bw_mode", null);
    boolean grayscale = "GRAYSCALE".equalsIgnoreCase(bwMode);
    // binarizationMode as ScanUtils.prepareImageForOcr reads it: 0 and 1 the robust conversion,
    // 2 the classic one.
    boolean binarize = false;
    int binarizationMode = 0;
    if ("CLASSIC".equalsIgnoreCase(bwMode)) {
      binarize = true;
      binarizationMode = 2;
    } else if ("ROBUST".equalsIgnoreCase(bwMode) || "OCR_ROBUST".equalsIgnoreCase(bwMode)) {
      binarize = true;
      binarizationMode = "ROBUST".equalsIgnoreCase(bwMode) ? 1 : 0;
    }
    // Black and white pages are stored losslessly (small and sharp); others as JPEG.
    int quality = binarize ? 100 : 85;
    ArrayList<Bitmap> bitmaps = new ArrayList<>();
    ArrayList<List<RecognizedWord>> words = new ArrayList<>();
    for (ScanRecord page : pages) {
      // All pages are held at once, so each is decoded no larger than it needs to be for an A4 page at PDF_DPI.
      bitmaps.add(ScanUtils.loadScanBitmap(page, Math.round(8.27f * PDF_DPI), Math.round(11.69f * PDF_DPI)));
      // A null entry keeps the word lists in line with the bitmaps: same index, same page.
      words.add(includeOcr ? wordsOf(page) : null);
    }
    Uri result;
    // A single page uses the one-page call; several pages go to createMultiPagePdf, which is given
    // this for progress.
    if (bitmaps.size() == 1) {
      result =
          ScanUtils.createSearchablePdf(
              appContext, bitmaps.get(0), words.get(0), target, quality, grayscale, binarize,
              PDF_DPI, binarizationMode);
    } else {
      result =
          ScanUtils.createMultiPagePdf(
              appContext, bitmaps, words, target, quality, grayscale, binarize, PDF_DPI, this,
              binarizationMode);
    }
    // A null uri from either call marks a failed export.
    return result != null;
  }

  private boolean exportJpeg() {
    // Only the first page is used, and startExport picks this kind only for a single page.
    Bitmap page = ScanUtils.loadScanBitmap(pages.get(0), MAX_SIDE, MAX_SIDE);
    return page != null && ScanUtils.exportJpeg(appContext, page, jpegOptions(), target) != null;
  }

  private boolean exportZip() throws Exception {
    JpegExportOptions options = jpegOptions();
    boolean ok = true;
    try (OutputStream out = appContext.getContentResolver().openOutputStream(target)) {
      // A null stream is a failure with nothing written.
      if (out == null) return false;
      try (ZipOutputStream zip = new ZipOutputStream(out)) {
        for (int i = 0; i < pages.size(); i++) {
          Bitmap page = ScanUtils.loadScanBitmap(pages.get(i), MAX_SIDE, MAX_SIDE);
          if (page != null) {
            // Entries are numbered by page position from 1: page_001.jpg, page_002.jpg. A page
            // that fails to load leaves a gap in the numbering and makes the result false, but the
            // remaining pages are still written.
            zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "page_%03d.jpg", i + 1)));
            ok &= ScanUtils.exportJpegToStream(appContext, page, options, zip);
            zip.closeEntry();
          } else {
            ok = false;
          }
          // Progress is posted after every page, loaded or not, so the count reaches the page
          // total.
          fragment.runOnMainThread(new ExportProgressTask(fragment, i + 1, pages.size(), 0));
        }
      }
    }
    return ok;
  }

  /** The "jpeg_mode" option; AUTO when it is unknown. */
  private JpegExportOptions jpegOptions() {
    String name =
        appContext
            .getSharedPreferences("export_options", Context.MODE_PRIVATE)
            .getString("jpeg_mode", "AUTO");
    int mode;
    try {
      // An unknown name throws here and falls back to automatic mode rather than failing the
      // export.
      mode = ExportUtils.parseJpegMode(name);
    } catch (IllegalArgumentException e) {
      mode = JpegExportOptions.MODE_AUTO;
    }
    return new JpegExportOptions(mode);
  }

  /** The OCR words stored with the page (words.json), or null. */
  private static List<RecognizedWord> wordsOf(ScanRecord page) {
    // Only pages whose OCR was stored as words JSON add a text layer; others give null.
    if (!"words_json".equals(page.ocrFormat)) return null;
    return ScanUtils.readWordsJson(page.ocrPath);
  }
}
