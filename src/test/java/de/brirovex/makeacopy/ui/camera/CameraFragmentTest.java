/*
 * Drives the camera screen with the back camera from BackCamera. One test checks that binding sets
 * the provider and camera and shows the flash button. Another checks that StartApp's printed
 * screen contains the flash description and the zoom label. A third checks that saved captures
 * handed to PhotoSaveCallback become export pages, with "add page" leading back to the camera so a
 * second capture is appended. Binding finishes later, so tests poll the main looper through
 * pumpUntil. The @After shuts down the process-wide ProcessCameraProvider.
 */
package de.brirovex.makeacopy.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.camera.core.ImageCapture;
import androidx.exifinterface.media.ExifInterface;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.common.util.concurrent.ListenableFuture;

import de.brirovex.makeacopy.BackCamera;
import de.brirovex.makeacopy.MainActivity;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.StartApp;
import de.brirovex.makeacopy.ui.export.ExportFragment;

import app.ui.listeners.PhotoSaveCallback;
import session.ScanRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The camera screen binds a (registered, shadow) back camera through UiTaskRunnable kind 1 and
 * shows the flash button because the camera has a flash unit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraFragmentTest {

  @After
  public void shutdownCameraX() throws Exception {
    // ProcessCameraProvider is a process singleton; it must not leak into later tests.
    ListenableFuture<ProcessCameraProvider> f =
        ProcessCameraProvider.getInstance(ApplicationProvider.getApplicationContext());
    // getInstance may still be initialising, so it gets up to 5 seconds. If it never completes,
    // shutdown is skipped.
    pumpUntil(f::isDone, 5_000);
    if (f.isDone()) {
      // A zero timeout is enough here because isDone was true just above.
      ListenableFuture<Void> down = f.get(0, TimeUnit.SECONDS).shutdownAsync();
      pumpUntil(down::isDone, 5_000);
    }
  }

  @Test
  public void bindsBackCameraAndShowsFlashButton() throws Exception {
    BackCamera.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    CameraFragment f = (CameraFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    // Binding sets both fields. After up to 10 seconds the asserts below report whichever one is
    // still missing.
    pumpUntil(() -> f.camera != null && f.cameraProvider != null, 10_000);

    assertNotNull(f.cameraProvider);
    assertNotNull(f.camera);
    assertTrue(f.flashAvailable);
    assertEquals(View.VISIBLE, f.binding.flashButton.getVisibility());
  }

  @Test
  public void startPrintsTheWorkingCameraScreen() throws Exception {
    // start() prints to System.out, so output goes into a buffer, and the finally block restores
    // the console even if start() throws.
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The PNG goes to a temporary file instead of the default path.
    System.setProperty("screen.png", File.createTempFile("screen", ".png").getPath());
    System.setOut(new PrintStream(printed, true));
    try {
      new StartApp().start();
    } finally {
      System.setOut(console);
    }
    Context ctx = ApplicationProvider.getApplicationContext();
    String screen = printed.toString();
    // The flash button shows no text, so collectText prints its content description in
    // parentheses.
    assertTrue(screen, screen.contains("(" + ctx.getString(R.string.camera_flash) + ")"));
    // The label is formatted with 1f, the zoom right after binding.
    assertTrue(screen, screen.contains(ctx.getString(R.string.camera_zoom_label, 1f)));
  }

  @Test
  public void capturesWithOcrSkippedBecomeTheExportScreensPages() throws Exception {
    Context ctx = ApplicationProvider.getApplicationContext();
    // With both flags set, a saved capture goes straight to the export screen, as capture()
    // expects when it casts the result to ExportFragment.
    ctx.getSharedPreferences("export_options", Context.MODE_PRIVATE)
        .edit().putBoolean("skip_cropping", true).putBoolean("skip_ocr", true).commit();
    BackCamera.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

    // The file is stored 600x400 with EXIF ROTATE_90. The record keeps that stored size unswapped
    // and holds 90 as rotationDegrees.
    ExportFragment export = capture(host, jpeg(ctx, "first.jpg", 600, 400, ExifInterface.ORIENTATION_ROTATE_90));
    assertEquals(1, export.pageListViewModel.currentPages().size());
    ScanRecord first = export.pageListViewModel.currentPages().get(0);
    assertEquals(600, first.width);
    assertEquals(400, first.height);
    assertEquals(90, first.rotationDegrees);

    export.binding.addPageButton.performClick(); // "add page": back to the camera
    ShadowLooper.idleMainLooper();
    export = capture(host, jpeg(ctx, "second.jpg", 300, 500, ExifInterface.ORIENTATION_NORMAL));
    List<ScanRecord> pages = export.pageListViewModel.currentPages();
    assertEquals(2, pages.size());
    // The first page keeps its id and position, so the second capture was appended rather than
    // replacing the list.
    assertEquals(first.id, pages.get(0).id);
    assertEquals(300, pages.get(1).width);
    // ORIENTATION_NORMAL yields 0 degrees.
    assertEquals(0, pages.get(1).rotationDegrees);
  }

  /** Hands a saved capture to the camera screen's callback and returns the screen it leads to. */
  private static ExportFragment capture(NavHostFragment host, File jpeg) throws Exception {
    // Waits for the camera to be bound on the screen just returned to, then calls onImageSaved
    // directly with the file's URI; no real capture takes place.
    CameraFragment f = (CameraFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    pumpUntil(() -> f.camera != null, 10_000);
    new PhotoSaveCallback(f, jpeg).onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(jpeg)));
    ShadowLooper.idleMainLooper();
    return (ExportFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
  }

  /** A JPEG of the given size whose EXIF data holds the orientation. */
  private static File jpeg(Context ctx, String name, int width, int height, int orientation) throws Exception {
    // Files go into the app's cache dir under fixed names, so a later call with the same name
    // overwrites the file.
    File file = new File(ctx.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The bitmap is blank; only its size and the EXIF orientation matter to the checks.
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The orientation is written into the saved file afterwards, because Bitmap.compress writes no
    // EXIF orientation.
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.saveAttributes();
    return file;
  }

  /**
   * A single-method interface, so tests can pass lambdas and method references such as f::isDone.
   */
  private interface Check {
    boolean ok();
  }

  /**
   * Idles the main looper and sleeps 10 ms until the check holds or ms milliseconds pass, then
   * idles once more. It does not fail on timeout; callers assert afterwards.
   */
  private static void pumpUntil(Check check, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!check.ok() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    ShadowLooper.idleMainLooper();
  }
}
