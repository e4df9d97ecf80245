/*
 * Handles the result of a CameraX still capture written to a file. Errors are logged and passed to
 * the fragment. On success, the capture is announced, the file path and a content Uri are
 * published to the fragment's camera state, the shared scan model is reset and navigation moves
 * on. The next screen depends on the skip_cropping and skip_ocr preferences. The fragment is
 * reached through its public fields, and most of the work is skipped once the fragment is detached
 * or has no camera state.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.ocr.model.ScanViewModel;

import camera.CameraController;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.camera.CameraFragment;

import java.io.File;

/**
 * Callback for still-image capture.
 */
public final class PhotoSaveCallback implements ImageCapture.OnImageSavedCallback {
  public final CameraFragment f;
  public final File out;

  public PhotoSaveCallback(CameraFragment fragment, File outputFile) {
    this.f = fragment;
    this.out = outputFile;
  }

  @Override
  public void onError(@NonNull ImageCaptureException exception) {
    Log.e("CameraFragment", "Image capture failed: " + exception.getMessage(), exception);
    f.handleCaptureError(exception);
  }

  @Override
  public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
    // Haptic feedback: photo captured
    if (f.isAccessibilityMode() && f.binding != null && f.isAdded()) {
      f.binding.root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      f.announce(R.string.accessibility_photo_captured);
    }
    // Create content URI for the file
    Uri uri;
    try {
      uri =
          FileProvider.getUriForFile(
              f.requireContext(), "de.brirovex.makeacopy.fileprovider", out);
    } catch (IllegalArgumentException ex) {
      // Fallback to file URI if FileProvider root does not cover the path
      Log.w("CameraFragment", "FileProvider root mismatch, fallback to file://", ex);
      uri = Uri.fromFile(out);
    }

    // These early returns run before anything is published, because requireActivity and
    // requireView below need an attached fragment.
    if (f.cameraState == null) {
      return;
    }
    if (!f.isAdded()) {
      return;
    }

    CameraController controller = f.cameraController;
    if (controller != null) {
      controller.setSensorState(0);
      // Map the display rotation to degrees for the captured image
      int rotation = f.getDisplayRotation();
      int degrees =
          switch (rotation) {
            case android.view.Surface.ROTATION_90 -> 90;
            case android.view.Surface.ROTATION_180 -> 180;
            case android.view.Surface.ROTATION_270 -> 270;
            default -> 0;
          };
      controller.setImageRotation(degrees);
    }

    f.cameraState.lastPath.setValue(out.getAbsolutePath());
    f.cameraState.setImageUri(uri);
    ScanViewModel vm = new ViewModelProvider(f.requireActivity()).get(ScanViewModel.class);
    // The activity-scoped ScanViewModel is shared with the following screens and is reset before
    // they open.
    vm.reset();

    if (controller != null) controller.setTorchEnabled(false);

    if (controller != null) controller.setAnalyzer(null);

    // Check skip options to navigate directly to the appropriate destination
    boolean skipOcr = false;
    boolean skipCropping = false;
    Context ctx = f.getContext();
    if (ctx != null) {
      SharedPreferences prefs = ctx.getSharedPreferences("export_options", Context.MODE_PRIVATE);
      skipOcr = prefs.getBoolean("skip_ocr", false);
      skipCropping = prefs.getBoolean("skip_cropping", false);
    }
    // With skip_cropping and skip_ocr both true, the camera-to-result action runs. With
    // skip_cropping true and skip_ocr false, the PDF preview action runs. With skip_cropping
    // false, cropping always follows, and a missing context leaves both flags false.
    int actionId;
    if (skipCropping) {
      // Skip cropping, go directly to result (OCR or PDF preview)
      actionId = skipOcr ? R.id.action_camera_to_result : R.id.action_camera_to_pdfPreview;
    } else {
      // Default flow: go to cropping
      actionId = R.id.action_photoResultFragment_to_imageCroppingFragment;
    }

    try {
      NavController nav = Navigation.findNavController(f.requireView());
      nav.navigate(actionId);
    } catch (IllegalArgumentException | IllegalStateException navEx) {
      // The captured image is already stored in shared ViewModel
    }
  }
}
