/*
 * Stores new scan settings in the fragment's UI state and queues a pending rotation on the camera
 * controller, either the given angle or 0 when apply is false.
 */
package app.ocr.model;

import androidx.lifecycle.MutableLiveData;

import app.camera.CameraController;

import de.brirovex.makeacopy.ui.ocr.OCRFragment;

public final class RotationUpdateTask implements Runnable {
    public final ScanSettings settings;
    public final OCRFragment fragment;
    public final int angle;
    public final boolean apply;

    public RotationUpdateTask(OCRFragment fragment, ScanSettings settings, boolean apply, int angle) {
        this.fragment = fragment;
        this.settings = settings;
        this.apply = apply;
        this.angle = angle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ScanSettings scanSettings = this.settings;
        OCRFragment fragment = this.fragment;
        MutableLiveData<OcrUiState> state = fragment.viewModel.state;
        OcrUiState ocrUiState = state.getValue();
        if (ocrUiState != null) {
            // Only settings changes; every other field is copied from the current state.
            state.setValue(new OcrUiState(ocrUiState.loading, ocrUiState.hasImage, ocrUiState.fileName, ocrUiState.recognizedText, ocrUiState.blocks, ocrUiState.durationMs, ocrUiState.rotation, scanSettings, ocrUiState.editedText, ocrUiState.words, ocrUiState.useEdited));
        }
        CameraController cameraController = fragment.cameraController;
        // Without a controller the rotation step is skipped, but the settings are already stored.
        if (cameraController == null) {
            return;
        }
        try {
            int degrees = this.apply ? this.angle : 0;
            // The angle is wrapped into 0 to 359, so -90 becomes 270 and 450 becomes 90; errors
            // while setting it are ignored.
            cameraController.pendingRotation.setValue(Integer.valueOf((((degrees % 360) + 360) % 360)));
        } catch (Throwable ignored) {
        }
    }
}
