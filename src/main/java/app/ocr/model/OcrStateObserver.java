/*
 * Observes one of three LiveData values for the OCR fragment, chosen by kind: 0 takes an
 * OcrUiState and updates the buttons, status text and recognized text; 1 takes a ConsumableEvent
 * and shows its message once as a failure toast; any other kind takes a Bitmap and refreshes the
 * view model when a new bitmap object arrives.
 */
package app.ocr.model;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import util.FeatureFlags;
import uiutils.ToastUtils;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;

public final class OcrStateObserver implements Observer {
    public final int kind;
    public final OCRFragment fragment;

    public OcrStateObserver(OCRFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        switch (this.kind) {
            case 0: {
                OcrUiState ocrUiState = (OcrUiState) value;
                boolean hasImage = ocrUiState.hasImage;
                boolean loading = ocrUiState.loading;
                // The start button is usable only with an image and no run in progress.
                boolean enabled = hasImage && !loading;
                OCRFragment fragment = this.fragment;
                fragment.binding.actionButton.setEnabled(enabled);
                fragment.binding.actionButton.setText(R.string.start_ocr);
                // Loading takes priority over having an image when picking the status text.
                fragment.binding.statusText.setText(loading ? fragment.getString(R.string.ocr_status_loading) : hasImage ? fragment.getString(R.string.ocr_status_ready) : fragment.getString(R.string.ocr_status_no_image));
                String editedText = ocrUiState.editedText;
                // Edited text is shown only when it exists and useEdited is set; an empty result
                // shows the placeholder instead.
                String displayText = (editedText == null || !ocrUiState.useEdited) ? ocrUiState.recognizedText : editedText;
                if (displayText.isEmpty()) {
                    displayText = fragment.getString(R.string.ocr_text_placeholder);
                }
                fragment.binding.textView.setText(displayText);
                if (!FeatureFlags.isEditingEnabled()) {
                    // GONE, not INVISIBLE, so the button takes no layout space when editing is
                    // disabled.
                    fragment.binding.editButton.setVisibility(View.GONE);
                } else {
                    boolean noBlocks = ocrUiState.blocks.isEmpty();
                    // Editing also needs at least one recognized block; a disabled edit button is
                    // dimmed to 40% opacity.
                    if (!hasImage || loading || noBlocks) {
                        enabled = false;
                    }
                    fragment.binding.editButton.setEnabled(enabled);
                    fragment.binding.editButton.setAlpha(enabled ? 1.0f : 0.4f);
                    fragment.binding.editButton.setVisibility(View.VISIBLE);
                }
                fragment.binding.rotateButton.setEnabled(!loading);
                fragment.binding.rotateButton.setAlpha(loading ? 0.4f : 1.0f);
                // The action listener is replaced on every state change, always with action 1,
                // which starts recognition.
                fragment.binding.actionButton.setOnClickListener(new OcrActionClickListener(fragment, 1));
                return;
            }
            case 1: {
                ConsumableEvent consumableEvent = (ConsumableEvent) value;
                if (consumableEvent != null) {
                    // Each event is shown only once
                    Object content;
                    // consumed is set on the event object itself, so a redelivery of the same
                    // event, or another observer of it, finds it consumed and shows nothing.
                    if (consumableEvent.consumed) {
                        content = null;
                    } else {
                        consumableEvent.consumed = true;
                        content = consumableEvent.value;
                    }
                    String message = (String) content;
                    if (message != null) {
                        ToastUtils.showText(this.fragment.requireContext(), "OCR failed: ".concat(message), Toast.LENGTH_LONG);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                Bitmap bitmap = (Bitmap) value;
                OCRFragment fragment = this.fragment;
                if (bitmap != null) {
                    // Bitmaps are compared by reference, so the same object delivered again is
                    // ignored while a different object with equal pixels still triggers a refresh;
                    // null leaves the stored bitmap unchanged.
                    if (bitmap != fragment.bitmap) {
                        fragment.bitmap = bitmap;
                        fragment.viewModel.refresh();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
