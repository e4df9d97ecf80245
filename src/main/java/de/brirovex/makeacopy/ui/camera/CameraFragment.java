/*
 * Runs the camera screen from view creation to teardown. onViewCreated wires the buttons, the
 * options result and the preview stream state, then calls startCamera. startCamera either asks for
 * the permission or waits for the ProcessCameraProvider and continues in a UiTaskRunnable on the
 * main thread. bindWithTier binds the use cases; zoom, exposure, torch and frame analysis then act
 * on camera and cameraController and do nothing while camera is null. Provider futures, permission
 * results and analysis posts can arrive after onDestroyView, so callbacks check released or
 * binding first.
 */
package de.brirovex.makeacopy.ui.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.camera2.interop.ExperimentalCamera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.util.concurrent.ListenableFuture;

import app.callbacks.UiTaskRunnable;
import app.core.MatchRangeFactory;
import app.ui.listeners.CameraDialogClickListener;
import app.ui.listeners.CameraState;
import app.ui.listeners.DialogShowListener;
import app.ui.listeners.FocusCaptureCallback;
import app.ui.listeners.PhotoSaveCallback;
import app.ui.listeners.ZoomSeekListener;

import camera.CameraController;

import databinding.FragmentCameraBinding;

import de.brirovex.makeacopy.R;

import uiutils.AccessibilityUtils;
import uiutils.ToastUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera screen, the app's start destination: the back camera's preview with flash, zoom and
 * the camera options; a capture is saved to cache/camera and handed on by PhotoSaveCallback.
 */
public class CameraFragment extends Fragment {
  private static final String TAG = "CameraFragment";
  /** Zoom percent at SeekBar progress 0 (the camera's smallest zoom ratio). */
  public static final int ZOOM_MIN_PERCENT = 100;
  // mean luma of a frame below which the analysis reports low light
  private static final int LOW_LIGHT_LUMA = 40;

  public FragmentCameraBinding binding;
  public ProcessCameraProvider cameraProvider;
  public Camera camera;
  public ImageCapture imageCapture;
  public CameraState cameraState;
  public CameraController cameraController;
  /**
   * Reset to false for every new view in onViewCreated.
   */
  public boolean retryScheduled;
  public boolean flashAvailable;
  public boolean torchEnabled;
  /**
   * Set in onDestroyView and cleared in onViewCreated. startCamera and onPermissionResult return
   * early while it is true.
   */
  public boolean released;
  /**
   * True while a start waits for the camera permission. It stays true after a denial, so onResume
   * can retry once the permission appears.
   */
  public boolean pendingStart;
  /** Last lens focus distance (diopters) reported by FocusCaptureCallback. */
  public volatile float focusDistance;
  /**
   * The camera's smallest zoom ratio, which the zoom bar treats as 100 percent.
   */
  public float zoomBase = 1f;
  public int zoomPercent = ZOOM_MIN_PERCENT;
  public int zoomMaxPercent = ZOOM_MIN_PERCENT;
  /**
   * Whether the preview reports STREAMING; updateStatus hides the status line while it is true.
   */
  private boolean streaming;
  /**
   * volatile because analyzeFrame writes it on the analysis thread while applyAnalysis and
   * updateStatus use it on the main thread.
   */
  private volatile boolean lowLight;

  /**
   * Registered as a field initialiser, that is before the fragment is created, which
   * registerForActivityResult requires.
   */
  private final ActivityResultLauncher<String> permissionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
    // Inflated unattached; the fragment manager adds the returned root to container itself.
    binding = FragmentCameraBinding.inflate(inflater, container, false);
    return binding.root;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    released = false;
    retryScheduled = false;
    // Scoped to the activity, so the CameraState survives this view being destroyed and rebuilt.
    cameraState = new ViewModelProvider(requireActivity()).get(CameraState.class);
    // A new controller for each view, released again in onDestroyView.
    cameraController = new CameraController(requireContext());
    binding.captureButton.setOnClickListener(v -> takePhoto());
    binding.flashButton.setOnClickListener(v -> toggleTorch());
    binding.optionsButton.setOnClickListener(
        v -> new CameraOptionsDialogFragment().show(getChildFragmentManager(), "camera_options"));
    // The options dialog is a child fragment that reports under the key camera_options. On every
    // result, exposure is re-read from preferences and analysis follows the bundle's flag. The
    // listener is tied to the view lifecycle, so nothing is delivered once the view is gone.
    getChildFragmentManager()
        .setFragmentResultListener(
            "camera_options",
            getViewLifecycleOwner(),
            (key, result) -> {
              refreshExposure();
              applyAnalysis(result.getBoolean("analysis_enabled"));
            });
    binding.previewView
        .getPreviewStreamState()
        .observe(
            getViewLifecycleOwner(),
            s -> {
              streaming = s == PreviewView.StreamState.STREAMING;
              updateStatus();
            });
    startCamera();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A start that waited for the permission goes on once it was granted elsewhere (e.g. settings).
    if (pendingStart && hasCameraPermission()) startCamera();
  }

  @Override
  public void onDestroyView() {
    // released is set first, so late provider or permission callbacks return early. The controller
    // is released and all use cases unbound before binding is dropped.
    released = true;
    if (cameraController != null) cameraController.release();
    if (cameraProvider != null) cameraProvider.unbindAll();
    camera = null;
    imageCapture = null;
    binding = null;
    super.onDestroyView();
  }

  private boolean hasCameraPermission() {
    return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Asks for the camera permission if needed, else gets the camera provider (UiTaskRunnable kind 1). */
  public void startCamera() {
    if (released || binding == null) return;
    if (!hasCameraPermission()) {
      // The launcher's answer arrives in onPermissionResult. Meanwhile the status line shows why
      // the preview is empty.
      pendingStart = true;
      binding.statusText.setText(R.string.camera_permission_required);
      permissionLauncher.launch(Manifest.permission.CAMERA);
      return;
    }
    pendingStart = false;
    binding.statusText.setText(R.string.loading_camera);
    Context ctx = requireContext();
    ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(ctx);
    // The listener runs on the main thread once the provider is ready. UiTaskRunnable kind 1
    // receives the fragment and the completed future.
    future.addListener(new UiTaskRunnable(1, this, future), ContextCompat.getMainExecutor(ctx));
  }

  private void onPermissionResult(boolean granted) {
    if (released || binding == null) return;
    if (granted) {
      startCamera();
      return;
    }
    // After a denial, the dialog offers a retry through CameraDialogClickListener. Cancel only
    // closes it, and pendingStart stays true.
    AlertDialog dialog =
        new MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.camera_permission_required)
            .setPositiveButton(R.string.camera_permission_retry, new CameraDialogClickListener(this))
            .setNegativeButton(R.string.btn_cancel, null)
            .create();
    dialog.setOnShowListener(new DialogShowListener(dialog, requireContext(), 0));
    dialog.show();
  }

  /**
   * Binds the back camera to the view's lifecycle. Tier 1: preview, still capture and frame
   * analysis; tier 2, tried when a tier fails: preview and still capture. camera stays null when
   * no tier binds.
   */
  @OptIn(markerClass = ExperimentalCamera2Interop.class)
  public void bindWithTier(int tier) {
    // Cleared first, so the loop condition and all callers see null until an attempt succeeds.
    camera = null;
    if (cameraProvider == null || binding == null) return;
    // Tries the given tier and then every simpler one, stopping at the first bind that sets
    // camera. Starting at 1 tries 1 and then 2; starting at 2 tries only 2; a tier above 2 binds
    // nothing.
    for (int t = tier; t <= 2 && camera == null; t++) {
      try {
        // Unbinding before each attempt keeps use cases from an earlier failed attempt from
        // holding the camera.
        cameraProvider.unbindAll();
        Preview.Builder previewBuilder = new Preview.Builder();
        // FocusCaptureCallback receives every capture result of the preview session; per the field
        // note, it keeps focusDistance current.
        new Camera2Interop.Extender<>(previewBuilder)
            .setSessionCaptureCallback(new FocusCaptureCallback(this));
        Preview preview = previewBuilder.build();
        preview.setSurfaceProvider(binding.previewView.getSurfaceProvider());
        ImageCapture capture =
            new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .build();
        // Only tier 1 adds ImageAnalysis. KEEP_ONLY_LATEST drops frames while analyzeFrame is
        // still busy, so analysis never queues behind the preview.
        ImageAnalysis analysis =
            t == 1
                ? new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                : null;
        camera =
            analysis != null
                ? cameraProvider.bindToLifecycle(
                    getViewLifecycleOwner(), CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, analysis)
                : cameraProvider.bindToLifecycle(
                    getViewLifecycleOwner(), CameraSelector.DEFAULT_BACK_CAMERA, preview, capture);
        // Set only after bindToLifecycle returned, so takePhoto never gets a capture from an
        // attempt whose bind threw.
        imageCapture = capture;
        cameraController.attach(camera, capture, analysis);
        cameraController.setSensorState(1);
        // Each bind reapplies the saved analysis choice. In tier 2 the controller was attached
        // with a null analysis.
        applyAnalysis(prefs().getBoolean("analysis_enabled", false));
      } catch (RuntimeException e) {
        Log.w(TAG, "bindWithTier " + t + " failed: " + e.getMessage());
      }
    }
  }

  private SharedPreferences prefs() {
    return MatchRangeFactory.getPreferences(requireContext());
  }

  /** Sets the exposure compensation: about +1 EV when the option is on (paper is not grey), else 0. */
  public void refreshExposure() {
    if (camera == null || getContext() == null) return;
    ExposureState state = camera.getCameraInfo().getExposureState();
    if (!state.isExposureCompensationSupported()) return;
    // With the option off or a zero step, the index stays 0, which also resets any compensation
    // set earlier.
    int index = 0;
    Rational step = state.getExposureCompensationStep();
    if (prefs().getBoolean("exposure_compensation_enabled", false) && step.floatValue() > 0f) {
      Range<Integer> range = state.getExposureCompensationRange();
      // One EV is 1/step index units, rounded and clamped into the device range. Example: a step
      // of 1/3 EV gives round(3.0) = 3; with range [-2, 2] that clamps to 2, about +0.67 EV.
      index = range.clamp(Math.round(1f / step.floatValue()));
    }
    camera.getCameraControl().setExposureCompensationIndex(index);
  }

  /** Shows the zoom bar for the camera's zoom range and restores the saved zoom. */
  public void setupZoom() {
    if (binding == null) return;
    ZoomState zoom = camera == null ? null : camera.getCameraInfo().getZoomState().getValue();
    // With no zoom state yet, or a fixed-zoom camera, the bar is hidden and the range collapses to
    // 100 percent.
    if (zoom == null || zoom.getMaxZoomRatio() <= zoom.getMinZoomRatio()) {
      zoomMaxPercent = ZOOM_MIN_PERCENT;
      binding.zoomRow.setVisibility(View.GONE);
      return;
    }
    zoomBase = zoom.getMinZoomRatio();
    // Example: ratios 0.5 to 5.0 give base 0.5 and max round(5.0 / 0.5 * 100) = 1000 percent. The
    // SeekBar then runs 0..900, and progress p means (p + 100) percent of base.
    zoomMaxPercent = Math.round(zoom.getMaxZoomRatio() / zoomBase * 100f);
    // The saved percent is clamped into 100..zoomMaxPercent, because it may have been stored for a
    // camera with a wider range.
    int percent =
        Math.max(
            ZOOM_MIN_PERCENT,
            Math.min(zoomMaxPercent, prefs().getInt("camera_zoom_percent", ZOOM_MIN_PERCENT)));
    binding.zoomSeekBar.setMax(zoomMaxPercent - ZOOM_MIN_PERCENT);
    binding.zoomSeekBar.setProgress(percent - ZOOM_MIN_PERCENT);
    binding.zoomSeekBar.setOnSeekBarChangeListener(
        new ZoomSeekListener(this, ZOOM_MIN_PERCENT, zoomBase));
    applyZoom(zoomBase, percent);
    updateZoomLabel(percent);
    binding.zoomRow.setVisibility(View.VISIBLE);
  }

  /** Zooms to percent of the base ratio (100 = base). */
  public void applyZoom(float base, int percent) {
    zoomPercent = percent;
    // Example: base 0.5 and percent 250 set ratio 1.25. zoomPercent is updated even while no
    // camera is bound.
    if (camera != null) camera.getCameraControl().setZoomRatio(base * percent / 100f);
  }

  public void saveZoomPercent(int percent) {
    if (getContext() == null) return;
    // apply writes the preference in the background; the value in memory is visible to prefs() at
    // once.
    prefs().edit().putInt("camera_zoom_percent", percent).apply();
  }

  public void updateZoomLabel(int percent) {
    if (binding == null) return;
    // Shows the real ratio, not the percent: base 0.5 at 300 percent formats 1.5.
    binding.zoomLabel.setText(getString(R.string.camera_zoom_label, zoomBase * percent / 100f));
  }

  private void toggleTorch() {
    // Nothing happens until flashAvailable is true. The flag, the controller's torch and the icon
    // then change together.
    if (!flashAvailable || binding == null) return;
    torchEnabled = !torchEnabled;
    cameraController.setTorchEnabled(torchEnabled);
    binding.flashButton.setImageResource(
        torchEnabled ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
  }

  private void applyAnalysis(boolean enabled) {
    // Reset so that a hint from earlier frames does not stay on screen after analysis is switched
    // off or restarted.
    lowLight = false;
    // A null analyzer switches frame analysis off.
    cameraController.setAnalyzer(enabled ? this::analyzeFrame : null);
    updateStatus();
  }

  /** Frame analysis (analysis thread): the mean luma of a sample of the Y plane gives the low-light hint. */
  private void analyzeFrame(ImageProxy image) {
    try {
      ByteBuffer y = image.getPlanes()[0].getBuffer();
      long sum = 0;
      int n = 0;
      // Samples every 64th byte of the Y plane. Example: a 640x480 plane of 307200 bytes gives
      // 4800 samples; a mean of 30 is below 40, so the frame counts as dark.
      for (int i = 0; i < y.limit(); i += 64, n++) sum += y.get(i) & 0xFF;
      // The n > 0 check keeps an empty buffer from dividing by zero.
      boolean dark = n > 0 && sum / n < LOW_LIGHT_LUMA;
      // Only a change is posted to the main thread, so the UI is not touched for every frame.
      if (dark != lowLight) {
        lowLight = dark;
        new Handler(Looper.getMainLooper()).post(this::updateStatus);
      }
    } finally {
      // Closing in finally hands the frame back to CameraX even after an exception. Without it,
      // the analysis would stop receiving frames.
      image.close();
    }
  }

  // The status line shows while the preview is not streaming, and whenever the light is low.
  private void updateStatus() {
    if (binding == null) return;
    // The low-light hint wins over the streaming state and stays visible while streaming.
    if (lowLight) {
      binding.statusText.setText(R.string.camera_low_light);
      binding.statusText.setVisibility(View.VISIBLE);
      return;
    }
    binding.statusText.setVisibility(streaming ? View.GONE : View.VISIBLE);
  }

  private void takePhoto() {
    if (imageCapture == null || binding == null) return;
    File dir = new File(requireContext().getCacheDir(), "camera");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    // Locale.US keeps the digits in the file name ASCII whatever the device locale is.
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    File out = new File(dir, "scan_" + stamp + ".jpg");
    // Disabled to prevent overlapping captures. handleCaptureError enables it again after a
    // failure.
    binding.captureButton.setEnabled(false);
    imageCapture.takePicture(
        new ImageCapture.OutputFileOptions.Builder(out).build(),
        ContextCompat.getMainExecutor(requireContext()),
        new PhotoSaveCallback(this, out));
  }

  public void handleCaptureError(ImageCaptureException e) {
    // isAdded is checked because requireContext and getString throw once the fragment is detached.
    if (binding == null || !isAdded()) return;
    binding.captureButton.setEnabled(true);
    ToastUtils.showText(
        requireContext(),
        getString(R.string.error_camera_capture_failed, e.getMessage()),
        Toast.LENGTH_LONG);
  }

  public boolean isAccessibilityMode() {
    // Without a context the answer is false, because prefs() would throw.
    return getContext() != null && prefs().getBoolean("accessibility_mode", false);
  }

  public void announce(int resId) {
    // Does nothing once the view is gone.
    if (binding != null) AccessibilityUtils.announce(binding.root, getString(resId));
  }

  /** The display's Surface.ROTATION_* constant (ROTATION_0 without a display). */
  public int getDisplayRotation() {
    Display display = binding == null ? null : binding.previewView.getDisplay();
    // PreviewView has no display while detached, so ROTATION_0 is returned then.
    return display == null ? Surface.ROTATION_0 : display.getRotation();
  }
}
