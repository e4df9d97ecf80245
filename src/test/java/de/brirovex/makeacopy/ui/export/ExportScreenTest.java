/*
 * Exercises the export screen end to end with native graphics. openWithCapturedPage puts a page
 * bitmap and one recognized word into activity-scoped view models and navigates to the document
 * destination, where the screen stores the page and fills the page list. Tests add more pages
 * through pageListViewModel and start an export by calling ResultCallback.onActivityResult with a
 * file URI, as the save dialog's result would. They then poll exportState until it leaves
 * STATE_RUNNING and open the PDF, ZIP or JPEG that was written. Options are set in the
 * "export_options" preferences before the screen opens, or through the options dialog.
 */
package de.brirovex.makeacopy.ui.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ocr.model.OcrUiState;
import app.ocr2.RecognizedWord;
import de.brirovex.makeacopy.MainActivity;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.ScanRegistry;
import export.ExportViewModel;
import export.ResultCallback;
import app.camera.CameraController;
import session.ScanRecord;
import settings.ExportSettingsViewModel;

/** The export screen, opened from MainActivity's nav graph after a page was captured and read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ExportScreenTest {
  private final Context ctx = ApplicationProvider.getApplicationContext();

  @Test
  public void capturedPageIsSavedWithItsText() throws Exception {
    ExportFragment f = openWithCapturedPage("Invoice");
    pumpUntil(() -> f.pageAdapter.getItemCount() == 1);
    // ExportRunnable stores the page; its OCR broadcast brings the page list up to date.
    pumpUntil(() -> "words_json".equals(f.pageListViewModel.currentPages().get(0).ocrFormat));
    ScanRecord page = f.pageListViewModel.currentPages().get(0);
    // The stored record's image exists on disk, and ScanRegistry lists a scan with the same id.
    assertTrue(new File(page.imagePath).isFile());
    assertTrue(ScanRegistry.getInstance(ctx).listScans().stream().anyMatch(r -> r.id.equals(page.id)));
    assertEquals(ctx.getString(R.string.text_added_to_document), ShadowToast.getTextOfLatestToast());
    assertTrue(f.binding.saveButton.isEnabled());
  }

  @Test
  public void twoPagesAreSavedAsOneSearchablePdf() throws Exception {
    // These are written before the screen opens: include_ocr asks for a text layer, and "ROBUST"
    // sets the PDF black-and-white mode.
    ctx.getSharedPreferences("export_options", Context.MODE_PRIVATE)
        .edit().putBoolean("include_ocr", true).putString("pdf_bw_mode", "ROBUST").commit();
    ExportFragment f = openWithCapturedPage("Invoice");
    // The first page's OCR is stored before the second page is added and the export starts.
    pumpUntil(() -> "words_json".equals(f.pageListViewModel.currentPages().get(0).ocrFormat));
    // The second page is built in memory: a random id, 90 as third argument, size 600x800, and the
    // same textPage bitmap.
    f.pageListViewModel.addPage(
        new ScanRecord(UUID.randomUUID().toString(), null, 90, null, null, null, 0L, 600, 800,
            textPage(), 1, "metadata"));
    File pdf = new File(ctx.getCacheDir(), "out.pdf");
    // Delivers the chosen file as the save dialog's result would; with 0, the export writes the
    // PDF checked below.
    new ResultCallback(f, 0).onActivityResult(Uri.fromFile(pdf));
    pumpUntil(() -> f.exportViewModel.exportState.getValue() != ExportViewModel.STATE_RUNNING);
    assertEquals(ExportViewModel.STATE_DONE, (int) f.exportViewModel.exportState.getValue());
    assertEquals(Uri.fromFile(pdf), f.exportViewModel.lastExportUri.getValue());
    // PDFBox for Android needs its resource loader initialised before a document is loaded.
    PDFBoxResourceLoader.init(ctx);
    try (PDDocument doc = PDDocument.load(pdf)) {
      assertEquals(2, doc.getNumberOfPages());
      // The page image has only a bar, so "Invoice" can only come from the OCR word written into
      // the text layer.
      assertTrue(new PDFTextStripper().getText(doc).contains("Invoice"));
    }
  }

  @Test
  public void blackAndWhiteJpegsOfAllPagesGoIntoOneZip() throws Exception {
    ctx.getSharedPreferences("export_options", Context.MODE_PRIVATE)
        .edit().putBoolean("export_as_jpeg", true).putString("jpeg_mode", "BW").commit();
    ExportFragment f = openWithCapturedPage("Invoice");
    pumpUntil(() -> f.pageAdapter.getItemCount() == 1);
    f.pageListViewModel.addPage(
        new ScanRecord(UUID.randomUUID().toString(), null, 0, null, null, null, 0L, 600, 800,
            textPage(), 1, "metadata"));
    File zip = new File(ctx.getCacheDir(), "pages.zip");
    new ResultCallback(f, 3).onActivityResult(Uri.fromFile(zip));
    pumpUntil(() -> f.exportViewModel.exportState.getValue() != ExportViewModel.STATE_RUNNING);
    assertEquals(ExportViewModel.STATE_DONE, (int) f.exportViewModel.exportState.getValue());
    try (ZipFile entries = new ZipFile(zip)) {
      // There is one entry per page, and the first is named page_001.jpg.
      assertEquals(2, entries.size());
      Bitmap first;
      try (InputStream in = entries.getInputStream(entries.getEntry("page_001.jpg"))) {
        first = BitmapFactory.decodeStream(in);
      }
      // The grey bar became black, the paper white (JPEG keeps them near either end).
      assertTrue(Color.red(first.getPixel(100, 90)) < 60);
      assertTrue(Color.red(first.getPixel(400, 400)) > 200);
    }
  }

  @Test
  public void optionsDialogChoosesTheFormatAndTheBlackAndWhitePreview() throws Exception {
    ExportFragment f = openWithCapturedPage("Invoice");
    pumpUntil(() -> f.pageAdapter.getItemCount() == 1);
    ExportOptionsDialogFragment options = openOptions(f);
    // JPEG is chosen in the dialog and confirmed with its positive button.
    options.formatGroup.check(R.id.export_format_jpeg);
    close(options);

    // With one page, JPEG saves as image/jpeg; after a second page is added, the same choice asks
    // for application/zip.
    assertEquals("image/jpeg", nextSaveType(f));
    File jpg = new File(ctx.getCacheDir(), "page.jpg");
    // With 2, a single JPEG is written. Its width of 600 equals textPage's width, so the page
    // keeps its full size.
    new ResultCallback(f, 2).onActivityResult(Uri.fromFile(jpg));
    // This waits for STATE_DONE itself, so a failed export ends in pumpUntil's timeout assertion.
    pumpUntil(() -> f.exportViewModel.exportState.getValue() == ExportViewModel.STATE_DONE);
    assertEquals(600, BitmapFactory.decodeFile(jpg.getPath()).getWidth());
    f.pageListViewModel.addPage(
        new ScanRecord(UUID.randomUUID().toString(), null, 0, null, null, null, 0L, 600, 800,
            textPage(), 1, "metadata"));
    assertEquals("application/zip", nextSaveType(f));

    options = openOptions(f);
    // Reopening the dialog shows JPEG still checked, so the earlier choice was kept.
    assertEquals(R.id.export_format_jpeg, options.formatGroup.getCheckedRadioButtonId());
    // DKGRAY is 0xFF444444, red 68, which lies between 30 and 225, so the preview before the
    // black-and-white mode is not black and white.
    assertFalse(blackAndWhite(f.binding.previewImage)); // the grey bar as captured
    options.formatGroup.check(R.id.export_format_pdf);
    options.pdfModeSpinner.setSelection(2); // black and white (robust)
    close(options);
    assertEquals("application/pdf", nextSaveType(f));
    // After switching to PDF in black-and-white mode, every preview pixel falls at either end.
    assertTrue(blackAndWhite(f.binding.previewImage));
  }

  @Test
  public void greekAndCyrillicWordsReachThePdfTextLayer() throws Exception {
    ctx.getSharedPreferences("export_options", Context.MODE_PRIVATE)
        .edit().putBoolean("include_ocr", true).commit();
    // Both scripts go into one recognized word; the check at the end needs both words in the PDF's
    // text.
    ExportFragment f = openWithCapturedPage("Καλημέρα Привет");
    pumpUntil(() -> "words_json".equals(f.pageListViewModel.currentPages().get(0).ocrFormat));
    File pdf = new File(ctx.getCacheDir(), "letters.pdf");
    new ResultCallback(f, 0).onActivityResult(Uri.fromFile(pdf));
    pumpUntil(() -> f.exportViewModel.exportState.getValue() != ExportViewModel.STATE_RUNNING);
    PDFBoxResourceLoader.init(ctx);
    try (PDDocument doc = PDDocument.load(pdf)) {
      String text = new PDFTextStripper().getText(doc);
      assertTrue(text, text.contains("Καλημέρα") && text.contains("Привет"));
    }
  }

  /**
   * The options button shows the dialog fragment under the tag "export_options" in the fragment's
   * child manager. Idling commits that, and the lookup returns null if nothing was shown.
   */
  private static ExportOptionsDialogFragment openOptions(ExportFragment f) {
    f.binding.optionsButton.performClick();
    ShadowLooper.idleMainLooper();
    return (ExportOptionsDialogFragment) f.getChildFragmentManager().findFragmentByTag("export_options");
  }

  private static void close(ExportOptionsDialogFragment options) {
    ((AlertDialog) options.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** "Save document": the MIME type of the document that the save asks for. */
  private static String nextSaveType(ExportFragment f) {
    // The save button starts an activity for result. The shadow records the intent instead of
    // launching it, and the intent's type is the MIME type asked for.
    f.binding.saveButton.performClick();
    Intent save = shadowOf(f.requireActivity()).getNextStartedActivityForResult().intent;
    return save.getType();
  }

  /** Whether every pixel that the image view shows is black or white. */
  private static boolean blackAndWhite(ImageView view) {
    // This cast requires the preview to hold a BitmapDrawable.
    Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
    for (int y = 0; y < shown.getHeight(); y++) {
      for (int x = 0; x < shown.getWidth(); x++) {
        int red = Color.red(shown.getPixel(x, y));
        // Only the red channel is read. A value of 30 or less counts as black and 225 or more as
        // white, which leaves room for JPEG noise; DKGRAY's 68 fails the test.
        if (red > 30 && red < 225) return false;
      }
    }
    return true;
  }

  private ExportFragment openWithCapturedPage(String word) {
    // Each call builds a new activity. The view models are scoped to it, so the export screen
    // created inside it sees the values set here.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewModelProvider models = new ViewModelProvider(activity);
    models.get(CameraController.class).setSourceBitmap(textPage());
    ArrayList<RecognizedWord> words = new ArrayList<>();
    // The word's box is exactly the dark bar textPage draws, from (60, 60) to (300, 120).
    words.add(new RecognizedWord(word, new RectF(60, 60, 300, 120), 90f));
    models.get(ExportSettingsViewModel.class).state.setValue(
        new OcrUiState(false, true, null, word, words, null, null, null, null, null, false));
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    // This navigates straight to documentFragment without the camera screen; the idle commits the
    // transaction.
    host.getNavController().navigate(R.id.documentFragment);
    ShadowLooper.idleMainLooper();
    return (ExportFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
  }

  /** A white page with one dark bar where the word is. */
  private static Bitmap textPage() {
    Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(page);
    canvas.drawColor(Color.WHITE);
    Paint ink = new Paint();
    // DKGRAY stays between the black and white thresholds unless a black-and-white conversion runs
    // on it.
    ink.setColor(Color.DKGRAY);
    canvas.drawRect(60, 60, 300, 120, ink);
    return page;
  }

  private interface Check {
    boolean ok();
  }

  /**
   * Gives the check up to 20 seconds. Each round advances the main looper's clock by 16 ms so that
   * delayed posts run. After a final idle the check is evaluated again, and the test fails with
   * "timed out" if it still does not hold.
   */
  private static void pumpUntil(Check check) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (!check.ok() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
    ShadowLooper.idleMainLooper();
    assertTrue("timed out", check.ok());
  }
}
