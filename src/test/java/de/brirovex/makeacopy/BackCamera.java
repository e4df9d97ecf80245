/*
 * Registers a back camera for Robolectric runs. install grants CAMERA on the application's shadow
 * and adds camera "0" to the camera manager's shadow, using characteristics from backCamera. Those
 * characteristics fill the keys CameraX reads when it enumerates and binds a camera: facing,
 * hardware level, stream sizes, flash, exposure, zoom, focus and the 3A modes. This lets binding
 * finish without a device. install must run before MainActivity is built, because CameraX looks
 * for cameras while the activity starts.
 */
package de.brirovex.makeacopy;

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

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The device's part for the camera screen under Robolectric (StartApp and the tests): the CAMERA
 * permission granted and a back camera with a flash unit registered in ShadowCameraManager.
 */
public final class BackCamera {
  private BackCamera() {}

  /** Call before MainActivity is created (before CameraX enumerates the cameras). */
  public static void install() {
    Application app = ApplicationProvider.getApplicationContext();
    // With the permission granted the camera screen goes on to bind the camera. MainActivityTest
    // does not call install, and there the screen shows the permission message instead.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    // "0" is the only camera registered, so it is the one the camera screen binds.
    shadowOf(cm).addCamera("0", backCamera());
  }

  /** A back camera with a flash unit; stream map formats are HAL formats (0x21 BLOB = JPEG). */
  private static CameraCharacteristics backCamera() {
    // newCameraCharacteristics starts without values; each key below is filled through the shadow
    // extracted on the next line.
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
    // The same three sizes are offered for JPEG, for YUV_420_888 and for the size-only entries,
    // and 1920x1080 is the largest of them.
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
    // This flag is what CameraFragmentTest sees as flashAvailable and as the visible flash button.
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    // With a step of 1/6, a compensation range of -12 to 12 steps spans -2 to +2 EV (12 × 1/6 =
    // 2).
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
    // The active array and the pixel array both match the largest stream size, 1920x1080.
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
    // Two target frame-rate ranges are given: a variable 15 to 30 and a fixed 30.
    s.set(
        CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
        new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
    return cc;
  }
}
