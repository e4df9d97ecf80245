/*
 * Runs the OCR screen end to end under Robolectric with native graphics. Each test builds
 * MainActivity, draws a page with page, and hands it to recognise, which imports the English
 * model, saves the page as a PNG capture, publishes its path through the activity-scoped
 * CameraState, navigates to the OCR destination and clicks the action button. pumpUntil drives the
 * main looper between short sleeps, so results posted from background work are delivered while a
 * condition is polled. The tests then read the fragment's text view and view model, or follow the
 * edit button to the review screen and check its OcrResult. Preferences in export_options are
 * committed before recognise runs.
 */
package de.brirovex.makeacopy.ui.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import app.ocr.model.OcrUiState;
import app.ocr.result.OcrResult;
import app.ui.listeners.CameraState;

import de.brirovex.makeacopy.MainActivity;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;
import de.brirovex.makeacopy.utils.ocr.OcrModelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * OCR a page: a model imported from Debian's tessdata, a captured page with one word, "Start OCR"
 * on the OCR screen, then the result opened on the review screen. Runs in a process of its own
 * (app/pom.xml), so that nothing else has loaded OpenCV before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrFlowTest {
  /**
   * Absolute path on the host machine; recognise asserts that importing it succeeds, so a host
   * without this file fails at that first assertion.
   */
  private static final File ENG = new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata");

  @Test
  public void recognisesPageAndOpensReview() throws Exception {
    // setup() takes the activity through create, start and resume, so the nav host fragment exists
    // before recognise looks it up.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    OCRFragment ocr = recognise(activity, page("SCANNER", 0));
    // The recognised text doubles as the failure message, so a mismatch shows what was read
    // instead of just false.
    assertTrue(ocr.binding.textView.getText().toString(), ocr.binding.textView.getText().toString().contains("SCANNER"));

    ocr.binding.editButton.performClick();
    // Idling runs the navigation posted by the click; without it the primary navigation fragment
    // could still be the OCR screen and the cast below would fail.
    ShadowLooper.idleMainLooper();
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    // The primary navigation fragment of the host's child manager is the current destination.
    OcrReviewFragment review = (OcrReviewFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    OcrResult result = review.state.result.getValue();
    // One drawn line is expected to yield exactly one block, tagged with the imported model's
    // language.
    assertEquals(1, result.blocks.size());
    assertEquals("SCANNER", result.blocks.get(0).text);
    assertEquals("eng", result.blocks.get(0).lang);
    assertTrue(result.page.width > 0 && result.page.height > 0);
    // The toolbar's info item shows the block count.
    assertEquals(activity.getString(R.string.ocr_info_title, 1), review.titleView.getText().toString());
  }

  /** Black-and-white preparation (ocr_prep_mode 2) loads OpenCV itself (this class runs in a process of its own). */
  @Test
  public void blackAndWhitePreparationRecognisesTheWords() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // commit() writes synchronously, so the mode is stored before recognise starts the run.
    activity.getSharedPreferences("export_options", 0).edit().putInt("ocr_prep_mode", 2).commit();
    OCRFragment ocr = recognise(activity, page("SCANNER", 0));
    assertTrue(ocr.binding.textView.getText().toString(), ocr.binding.textView.getText().toString().contains("SCANNER"));
  }

  @Test
  public void autoRotateReportsTheUprightAngle() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.getSharedPreferences("export_options", 0).edit().putBoolean("ocr_auto_rotate_apply_export", true).commit();
    // Three lines split on "|" and drawn upright, so the expected rotation is 0.
    OCRFragment ocr = recognise(activity, page("the quick brown fox|jumps over the lazy|dog and keeps going", 0));
    assertEquals(0, (int) ocr.viewModel.state.getValue().rotation);
    // Both format arguments are the rotation, so 0 degrees gives the message built from 0 and 0.
    assertEquals(activity.getString(R.string.ocr_rotation_applied_to_preview, 0, 0), ShadowToast.getTextOfLatestToast());

    // A new activity has its own ViewModelProvider scope, so its CameraState starts fresh instead
    // of holding the first run's capture path.
    MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The same text drawn turned by 180 degrees about the centre is expected to report 180.
    ocr = recognise(second, page("the quick brown fox|jumps over the lazy|dog and keeps going", 180));
    assertEquals(180, (int) ocr.viewModel.state.getValue().rotation);
    // The first activity's resources give the same string, so they serve to build the expected
    // toast for the second run.
    assertEquals(activity.getString(R.string.ocr_rotation_applied_to_preview, 180, 180), ShadowToast.getTextOfLatestToast());
  }

  /** Hands the page to the OCR screen as the camera screen's saved capture and runs "Start OCR" on it. */
  private static OCRFragment recognise(MainActivity activity, Bitmap page) throws Exception {
    // Called for each activity, so both runs have the model imported before the OCR screen opens.
    assertTrue(OcrModelManager.importFromUri(activity, Uri.fromFile(ENG)));
    // createTempFile adds a unique part to the name, so repeated calls never overwrite an earlier
    // capture.
    File capture = File.createTempFile("capture", ".png", activity.getCacheDir());
    try (FileOutputStream out = new FileOutputStream(capture)) {
      // PNG is lossless and ignores the quality argument, so the saved capture holds the drawn
      // pixels exactly.
      page.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The path is set before navigating, so it is already present when the OCR screen is created;
    // setValue needs the main thread, which is where Robolectric runs the test.
    new ViewModelProvider(activity).get(CameraState.class).lastPath.setValue(capture.getAbsolutePath());

    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    host.getNavController().navigate(R.id.ocrFragment);
    // Idling executes the navigation's fragment transaction, so the OCR fragment is the primary
    // navigation fragment on the next line.
    ShadowLooper.idleMainLooper();
    OCRFragment ocr = (OCRFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    // Waits up to 5 s for the capture to be loaded into bitmap and the language to read eng before
    // the click below.
    pumpUntil(() -> ocr.bitmap != null && "eng".equals(ocr.viewModel.language.getValue()), 5_000);

    ocr.binding.actionButton.performClick();
    // A null state means no run has been reported yet; loading false with at least one block marks
    // a finished run. The 60 s limit only ends the wait, and the callers' assertions then fail on
    // an incomplete result.
    pumpUntil(() -> {
      OcrUiState s = ocr.viewModel.state.getValue();
      return s != null && !s.loading && !s.blocks.isEmpty();
    }, 60_000);
    return ocr;
  }

  /** A white page with lines of text ("|" between them) in black, turned by the given degrees. */
  private static Bitmap page(String lines, int degrees) {
    // split takes a regular expression, so the bar is escaped; a bare "|" is an empty alternation
    // and would split between every character. A string without a bar gives one line.
    String[] text = lines.split("\\|");
    Bitmap page = Bitmap.createBitmap(800, 120 + 90 * text.length, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(page);
    c.drawColor(Color.WHITE);
    // Turning about the centre maps a point (x, y) to (800 - x, height - y) at 180 degrees, so the
    // text stays inside the bitmap, upside down.
    c.rotate(degrees, page.getWidth() / 2f, page.getHeight() / 2f);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.BLACK);
    p.setTextSize(72);
    // Baselines fall at 130 + 90 * i, so 130, 220 and 310 for three lines, each starting 60 px
    // from the left.
    for (int i = 0; i < text.length; i++) c.drawText(text[i], 60, 130 + 90 * i, p);
    return page;
  }

  /**
   * Polls condition, idling the main looper and sleeping 20 ms between checks, so background
   * threads get time and their posted results run. It returns without error on timeout and idles
   * once more at the end, so callbacks posted after the last check are still delivered.
   */
  private static void pumpUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    ShadowLooper.idleMainLooper();
  }
}
