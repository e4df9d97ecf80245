/*
 * Use cases are attached after binding and dropped on release. Once enabled, the orientation
 * listener pushes each rotation change into whichever capture and analysis use cases are attached
 * at that moment. Analysis frames run on one executor, created when first needed, which lives
 * until release; release also turns the sensor off.
 */
package camera;

import android.content.Context;
import android.view.OrientationEventListener;

import androidx.camera.core.Camera;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera screen's session: the bound CameraX camera with its still-capture and analysis use
 * cases, and the orientation sensor that keeps their target rotation in step with the device.
 */
public final class CameraController {
  public Camera camera;
  public ImageCapture imageCapture;
  public ImageAnalysis imageAnalysis;
  // 1 while the orientation sensor is listening, 0 when it is off
  public int sensorState;
  // rotation of the next image in degrees (0, 90, 180, 270; a Surface.ROTATION_* constant times 90)
  public int imageRotation;
  private final OrientationEventListener orientationListener;
  private ExecutorService analysisExecutor;

  public CameraController(Context context) {
    orientationListener =
        new OrientationEventListener(context.getApplicationContext()) {
          @Override
          public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) return;
            // A device turned clockwise by about 90 degrees takes upright pictures at ROTATION_270.
            setImageRotation((360 - (orientation + 45) / 90 * 90) % 360);
          }
        };
  }

  /** Takes over the use cases that were just bound; the analysis may be null. */
  public void attach(Camera camera, ImageCapture imageCapture, ImageAnalysis imageAnalysis) {
    this.camera = camera;
    this.imageCapture = imageCapture;
    this.imageAnalysis = imageAnalysis;
  }

  public void setSensorState(int state) {
    sensorState = state;
    // The listener is enabled only when the device can report orientation; otherwise it stays off,
    // even though sensorState records the request.
    if (state != 0 && orientationListener.canDetectOrientation()) {
      orientationListener.enable();
    } else {
      orientationListener.disable();
    }
  }

  public void setImageRotation(int degrees) {
    imageRotation = degrees;
    // Example: 270 degrees gives (270 / 90) % 4 = 3. Use cases that are not attached are skipped.
    int surfaceRotation = (degrees / 90) % 4;
    if (imageCapture != null) imageCapture.setTargetRotation(surfaceRotation);
    if (imageAnalysis != null) imageAnalysis.setTargetRotation(surfaceRotation);
  }

  public void setTorchEnabled(boolean enabled) {
    if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
      camera.getCameraControl().enableTorch(enabled);
    }
  }

  /** Sets the analyzer that gets the preview frames; null stops the analysis. */
  public void setAnalyzer(ImageAnalysis.Analyzer analyzer) {
    if (imageAnalysis == null) return;
    if (analyzer == null) {
      imageAnalysis.clearAnalyzer();
      return;
    }
    // One single-thread executor is reused for every analyzer, so frames are analysed one at a
    // time, in order.
    if (analysisExecutor == null) analysisExecutor = Executors.newSingleThreadExecutor();
    imageAnalysis.setAnalyzer(analysisExecutor, analyzer);
  }

  /** Stops the sensor and the analysis and lets go of the use cases. */
  public void release() {
    setSensorState(0);
    setAnalyzer(null);
    if (analysisExecutor != null) analysisExecutor.shutdown();
    analysisExecutor = null;
    // With the use cases gone, later rotation, torch and analyzer calls do nothing until attach is
    // called again.
    attach(null, null, null);
  }
}
