/*
 * Serves OCRFragment as two callbacks. As the model import result callback it imports the picked
 * file, shows a toast, and on success reloads the languages and model status. As a window insets
 * listener, kind 1 moves the top bar below the system bars and any other kind applies insets to
 * the content view.
 */
package app.ocr.model;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;
import de.brirovex.makeacopy.utils.ocr.OcrModelManager;

import uiutils.ToastUtils;

/**
 * Handles the model import result and window insets for OCRFragment.
 */
public final class OcrFragmentCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {

    public final int kind;
    public final OCRFragment fragment;

    public OcrFragmentCallback(OCRFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object output) {
        ActivityResult result = (ActivityResult) output;
                // A cancelled result, or one without data, is ignored without any toast.
                if (result.getResultCode() == android.app.Activity.RESULT_OK
                        && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    // A null Uri counts as a failed import, so it shows the error toast without
                    // calling the import.
                    boolean ok = uri != null && OcrModelManager.importFromUri(fragment.requireContext(), uri);
                    ToastUtils.showText(fragment.requireContext(),
                                    ok
                                            ? fragment.getString(R.string.ocr_import_success)
                                            : fragment.getString(R.string.ocr_import_error),
                                    Toast.LENGTH_SHORT);
                    // The language list and model status are refreshed only after an import that
                    // succeeded.
                    if (ok) {
                        fragment.reloadLanguages();
                        fragment.updateModelStatus();
                    }
                }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        switch (kind) {
            case 1 -> {
                int topInset =
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams)
                                fragment.binding.topBar.getLayoutParams();
                // Adds 8dp to the system bar top inset. For example, a 24px inset at density 2.0
                // gives 24 + 16 = 40px.
                lp.topMargin = topInset + (int) (8 * fragment.getResources().getDisplayMetrics().density);
                fragment.binding.topBar.setLayoutParams(lp);
                // The insets are returned unconsumed, so other views still receive them.
                return insets;
            }
            default -> {
                // The content view gets its insets through ToastUtils.applyInsets with 12 as the
                // second argument.
                ToastUtils.applyInsets(fragment.binding.contentView, 12);
                    return insets;
            }
        }
    }
}
