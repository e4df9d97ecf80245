/*
 * Applies the outcome of one recognition run to the fragment's UI state and camera preview. It
 * first swaps the new lines into the current state, then replaces the state with a finished one
 * holding the text, lines, duration, rotation and scan settings. If the auto-rotate export
 * preference is on, it turns the camera controller's rotation by rotationDelta, and toasts report
 * a failed run or the rotation. It calls setValue on LiveData, which must happen on the main
 * thread.
 */
package app.ocr.model;

import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import app.camera.CameraController;
import uiutils.ToastUtils;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;

import java.util.ArrayList;
import java.util.List;

public final class OcrResultUpdateTask implements Runnable {
    public final Integer rotation;
    public final ScanSettings settings;
    public final String text;
    public final List lines;
    public final long elapsedMs;
    public final int rotationDelta;
    public final OCRFragment fragment;

    public OcrResultUpdateTask(OCRFragment fragment, List lines, String text, long elapsedMs, Integer rotation, ScanSettings settings, int rotationDelta) {
        this.fragment = fragment;
        this.lines = lines;
        this.text = text;
        this.elapsedMs = elapsedMs;
        this.rotation = rotation;
        this.settings = settings;
        this.rotationDelta = rotationDelta;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List<Object> lines = this.lines;
        OCRFragment fragment = this.fragment;
        MutableLiveData<OcrUiState> state = fragment.viewModel.state;
        OcrUiState currentProcessingState = state.getValue();
        if (currentProcessingState != null) {
            List<Object> currentLines = lines != null ? lines : new ArrayList<>();
            // This first update keeps every field except blocks, which takes the new lines, or an
            // empty list when none were given.
            state.setValue(new OcrUiState(currentProcessingState.loading, currentProcessingState.hasImage, currentProcessingState.fileName, currentProcessingState.recognizedText, currentLines, currentProcessingState.durationMs, currentProcessingState.rotation, currentProcessingState.settings, currentProcessingState.editedText, currentProcessingState.words, currentProcessingState.useEdited));
        }

        // Re-reading the state picks up the value just set, since setValue updates it at once.
        OcrUiState ocrUiState = fragment.viewModel.state.getValue();
        String rawText = this.text;
        Integer detectedRotation = this.rotation;
        if (ocrUiState != null) {
            List<Object> finalLines = lines != null ? lines : new ArrayList<>();
            String finalText = rawText != null ? rawText : "";

            // A run counts as empty when it has no lines and its text is blank; then the text
            // becomes "", the lines an empty list and the rotation 0, whatever was detected.
            boolean hasContent = !finalLines.isEmpty() || !finalText.trim().isEmpty();
            // A missing rotation is kept as null
            Integer rotationValue = hasContent ? detectedRotation : Integer.valueOf(0);
            String resultText = !hasContent ? "" : finalText;
            List<Object> resultLines = !hasContent ? new ArrayList<>() : finalLines;

            // The final state clears loading, marks an image present, puts the run's duration into
            // durationMs, and drops any edited text and words.
            fragment.viewModel.state.setValue(new OcrUiState(false, true, ocrUiState.fileName, resultText, resultLines, this.elapsedMs, rotationValue, this.settings, null, null, false));
        }

        boolean autoRotateExport;
        int computedUpright = -1;
        try {
            // A failure reading the preference or showing the failure toast returns early,
            // skipping the rotation and the rotation toasts.
            autoRotateExport = fragment.requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE).getBoolean("ocr_auto_rotate_apply_export", false);
            boolean blocksOk = lines != null && !lines.isEmpty();
            boolean textOk = text != null && !text.trim().isEmpty();
            boolean success = blocksOk || textOk;
            if (success) {
                // computedUpright stays -1 when no rotation was detected, which selects the
                // simpler toasts below.
                computedUpright = rotation != null ? rotation : -1;
            }
            if (!success) {
                ToastUtils.showText(fragment.requireContext(), fragment.getString(R.string.ocr_error_failed_no_detail), Toast.LENGTH_SHORT);
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        int delta = rotationDelta;
        if (autoRotateExport) {
            try {
                CameraController controller = fragment.cameraController;
                if (controller != null) {
                    Integer current;
                    try {
                        current = controller.rotation.getValue();
                    } catch (Throwable ignored) {
                        current = null;
                    }
                    int base = current == null ? 0 : current;
                    // The sum is wrapped into 0 to 359 even when negative: base 270 with delta 180
                    // gives 90, and base 0 with delta -90 gives 270.
                    int next = ((base + delta) % 360 + 360) % 360;
                    try {
                        fragment.cameraController.setRotation(next);
                    } catch (Throwable ignored) {
                        // ignored
                    }
                    // pendingRotation is reset to 0 only after the turn has been applied; a
                    // missing controller skips both.
                    fragment.cameraController.pendingRotation.setValue(0);
                }
            } catch (Throwable ignored) {
                // best-effort
            }
        }

        try {
            // With auto-rotate on, a toast always reports the delta, adding the upright angle when
            // known; with it off, a toast appears only when an angle was detected.
            if (autoRotateExport) {
                if (computedUpright >= 0) {
                    ToastUtils.showText(fragment.requireContext(), fragment.getString(R.string.ocr_rotation_applied_to_preview, delta, computedUpright), Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.showText(fragment.requireContext(), fragment.getString(R.string.ocr_rotation_applied_to_preview_simple, delta), Toast.LENGTH_SHORT);
                }
                return;
            }
            if (computedUpright >= 0) {
                ToastUtils.showText(fragment.requireContext(), fragment.getString(R.string.ocr_rotation_turned_upright_value, computedUpright), Toast.LENGTH_SHORT);
            }
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
