/*
 * Dispatches clicks on the OCR screen by an action code fixed at construction, each acting on the
 * fragment it was given. Depending on the code it navigates to the document screen, starts
 * recognition, resets the camera state and goes back, or opens a model menu after checking whether
 * the installed model for the current language differs from the bundled one. The remaining path
 * copies the current OcrUiState into an OcrResult, publishes it on an activity-scoped shared view
 * model and then navigates to the result screen.
 */
package app.ocr.model;

import app.lifecycle.ConstantFunction;
import app.ocr.review.OcrSharedViewModel;
import app.ocr.result.OcrResult;
import app.ocr.result.PageInfo;
import app.ocr.result.TextBlock;
import app.ocr2.RecognizedWord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

public final class OcrActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; codes outside 0 to 5 take the result branch.
     */
    public final int action;
    public final OCRFragment fragment;

    public OcrActionClickListener(OCRFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String language;
        boolean importedPack;
        // Actions 0 and 3 open the document screen, 1 and 2 start recognition, 4 goes back, 5
        // opens the model and options menu, and any other code opens the result for review.
        switch (this.action) {
            // Codes 0 and 3 run identical code, as do 1 and 2.
            case 0:
                Navigation.findNavController(this.fragment.requireView()).navigate(R.id.documentFragment);
                return;
            case 1:
                this.fragment.startRecognition();
                return;
            case 2:
                this.fragment.startRecognition();
                return;
            case 3:
                Navigation.findNavController(this.fragment.requireView()).navigate(R.id.documentFragment);
                return;
            case 4: {
                OCRFragment fragment = this.fragment;
                try {
                    // Clears the captured flag and rotation, then reloads the latest preview
                    // bitmap as the image; any failure here is ignored so that navigation still
                    // runs.
                    fragment.cameraController.setCaptured(false);
                    fragment.cameraController.setRotation(0);
                    Bitmap bitmap = fragment.cameraController.previewBitmap.getValue();
                    if (bitmap != null) {
                        fragment.cameraController.setImage(bitmap);
                    }
                } catch (Throwable ignored) {
                }
                // Go back; navigate explicitly when there is nothing to pop
                try {
                    NavController navController = Navigation.findNavController(fragment.requireView());
                    if (!navController.popBackStack()) {
                        navController.navigate(R.id.cameraFragment);
                        return;
                    }
                    return;
                } catch (Throwable error) {
                    try {
                        Navigation.findNavController(fragment.requireView()).navigate(R.id.cameraFragment);
                        return;
                    } catch (Throwable ignored) {
                        return;
                    }
                }
            }
            case 5: {
                OCRFragment fragment = this.fragment;
                try {
                    // A failure reading the language leaves it null, which skips the size check
                    // below and keeps importedPack false.
                    language = (String) Transformations.map(fragment.viewModel.language, new ConstantFunction(6)).getValue();
                } catch (Throwable ignored) {
                    language = null;
                }
                importedPack = false;
                if (language != null) {
                    try {
                        Context context = fragment.requireContext();
                        // The installed model lives under tessdata in the no-backup files
                        // directory; length stays -1 when the file is absent.
                        File file = new File(new File(ContextCompat.getNoBackupFilesDir(context), "tessdata"), language + ".traineddata");
                        long length = file.exists() ? file.length() : -1L;
                        long assetLength = -1L;
                        try {
                            // The bundled asset's size is found by reading it to the end in 8 KB
                            // chunks and counting bytes; a missing asset or a read failure is
                            // caught below and leaves assetLength at -1.
                            InputStream assetStream = fragment.requireContext().getAssets().open("tessdata/" + language + ".traineddata");
                            long total = 0;
                            try {
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = assetStream.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    total += read;
                                }
                            } catch (Throwable readError) {
                                // On a read error the stream is closed, any close error is
                                // attached as suppressed, and the read error is rethrown to the
                                // outer catch.
                                try {
                                    assetStream.close();
                                } catch (Throwable closeError) {
                                    readError.addSuppressed(closeError);
                                }
                                throw readError;
                            }
                            try {
                                assetStream.close();
                            } catch (Throwable ignored) {
                            }
                            assetLength = total;
                        } catch (Throwable ignored) {
                        }
                        // Compare the installed model size with the bundled asset
                        importedPack = length > 0 && (assetLength < 0 || length > assetLength + 1024);
                    } catch (Throwable ignored) {
                    }
                }
                // The order of these five items fixes the index each one gets when tapped, which
                // the dialog listener receives together with the language and importedPack.
                CharSequence[] options = {fragment.getString(R.string.ocr_menu_import_model), fragment.getString(R.string.ocr_menu_addon_packs), fragment.getString(R.string.ocr_menu_delete_pack), fragment.getString(R.string.ocr_menu_settings), fragment.getString(R.string.ocr_menu_about)};
                AlertDialog dialog = new AlertDialog.Builder(fragment.requireContext()).setTitle(R.string.download_modal_title).setItems(options, new OcrDialogClickListener(fragment, language, importedPack)).setNegativeButton(R.string.download_modal_btn_cancel, null).create();
                dialog.setOnShowListener(new OcrDialogShowListener(fragment, dialog, 0));
                dialog.show();
                return;
            }
            default: {
                OCRFragment fragment = this.fragment;
                // The view model is requested from the activity, so other fragments of that
                // activity asking for OcrSharedViewModel get the same instance; the result is set
                // on it before navigating.
                OcrSharedViewModel viewModel = new ViewModelProvider(fragment.requireActivity()).get(OcrSharedViewModel.class);
                OcrUiState ocrUiState = fragment.viewModel.state.getValue();
                OcrResult ocrResult = new OcrResult();
                if (ocrUiState != null) {
                    ScanSettings scanSettings = ocrUiState.settings;
                    if (scanSettings != null) {
                        // The page size is the prepared bitmap size, not the source size.
                        PageInfo page = ocrResult.page;
                        page.width = scanSettings.preparedWidth;
                        page.height = scanSettings.preparedHeight;
                    }
                    int index = 1;
                    // Edited words are exported only when they exist and useEdited is set;
                    // otherwise the recognized blocks are used.
                    for (Iterator iterator = (ocrUiState.words != null && ocrUiState.useEdited ? ocrUiState.words : ocrUiState.blocks).iterator(); iterator.hasNext(); ) {
                        RecognizedWord recognizedWord = (RecognizedWord) iterator.next();
                        // Null entries are skipped without consuming an id, so ids run 1, 2, 3
                        // over the kept words.
                        if (recognizedWord != null) {
                            RectF boundingBox = recognizedWord.getBoundingBox();
                            TextBlock textBlock = new TextBlock();
                            textBlock.id = index;
                            String text = recognizedWord.text;
                            if (text == null) {
                                text = "";
                            }
                            textBlock.text = text;
                            // The box is left, top, width, height in whole pixels, each clamped at
                            // zero. Width uses the unclamped left, so a word box from -3.2 to 40.7
                            // across and 10.6 to 20.2 down gives [0, 11, 44, 10].
                            int left = Math.max(0, Math.round(boundingBox.left));
                            int top = Math.max(0, Math.round(boundingBox.top));
                            int width = Math.max(0, Math.round(boundingBox.right - boundingBox.left));
                            int height = Math.max(0, Math.round(boundingBox.bottom - boundingBox.top));
                            int[] box = textBlock.box;
                            box[0] = left;
                            box[1] = top;
                            box[2] = width;
                            box[3] = height;
                            // Values above 1 are taken as percentages
                            float confidence = recognizedWord.confidence;
                            if (confidence > 1.0f) {
                                confidence /= 100.0f;
                            }
                            // So 87 becomes 0.87 and exactly 1.0 stays 1.0, but 1.5 also counts as
                            // a percentage and becomes 0.015; negative values are raised to 0.
                            if (confidence < 0.0f) {
                                confidence = 0.0f;
                            }
                            // The final cap catches percentages over 100: 150 becomes 1.5 and then
                            // 1.0.
                            textBlock.confidence = confidence > 1.0f ? 1.0f : confidence;
                            textBlock.lang = recognizedWord.language;
                            ocrResult.blocks.add(textBlock);
                            index++;
                        }
                    }
                }
                viewModel.setResult(ocrResult);
                Navigation.findNavController(fragment.requireView()).navigate(R.id.resultFragment);
                return;
            }
        }
    }
}
