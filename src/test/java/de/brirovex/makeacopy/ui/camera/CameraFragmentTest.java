package de.brirovex.makeacopy.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.common.util.concurrent.ListenableFuture;

import de.brirovex.makeacopy.MainActivity;
import de.brirovex.makeacopy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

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
    pumpUntil(f::isDone, 5_000);
    if (f.isDone()) {
      ListenableFuture<Void> down = f.get(0, TimeUnit.SECONDS).shutdownAsync();
      pumpUntil(down::isDone, 5_000);
    }
  }

  @Test
  public void bindsBackCameraAndShowsFlashButton() throws Exception {
    Application app = ApplicationProvider.getApplicationContext();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    shadowOf(cm).addCamera("0", backCamera()); // before CameraX enumerates the cameras

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    CameraFragment f = (CameraFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    pumpUntil(() -> f.camera != null && f.cameraProvider != null, 10_000);

    assertNotNull(f.cameraProvider);
    assertNotNull(f.camera);
    assertTrue(f.flashAvailable);
    assertEquals(View.VISIBLE, f.binding.flashButton.getVisibility());
  }

  private interface Check {
    boolean ok();
  }

  private static void pumpUntil(Check check, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!check.ok() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    ShadowLooper.idleMainLooper();
  }

  /** A back camera with a flash unit; stream map formats are HAL formats (0x21 BLOB = JPEG). */
  private static CameraCharacteristics backCamera() {
    CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = Shadow.extract(cc);
    s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    s.set(
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
    s.set(
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
        new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    Size big = new Size(1920, 1080), small = new Size(640, 480), tiny = new Size(320, 240);
    s.set(
        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, big).addOutputSize(0x21, small).addOutputSize(0x21, tiny)
            .addOutputSize(ImageFormat.YUV_420_888, big)
            .addOutputSize(ImageFormat.YUV_420_888, small)
            .addOutputSize(ImageFormat.YUV_420_888, tiny)
            .addOutputSize(big).addOutputSize(small).addOutputSize(tiny)
            .build());
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
    s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
    s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, big);
    s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
    s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 3, 4});
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1, 2, 3});
    s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1});
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
    s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
    s.set(
        CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
        new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
    return cc;
  }
}
