/*
 * Acts on a dialog click according to kind, casting fragment and value to the types that kind
 * expects; a mismatched pair throws a ClassCastException. Renames and add-on installs run on new
 * threads, with the application context taken on the main thread first. Deleting a pack runs at
 * once and then refreshes the OCR fragment's lists.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.actions.ScanDetailsTask;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;
import de.brirovex.makeacopy.utils.ocr.OcrModelManager;

import uiutils.ToastUtils;

import java.util.List;

/**
 * Dialog button and item handler, by kind: 3 = scan details rename (value is the EditText),
 * 5 = delete the OCR language pack (value is the "+"-joined language), 6 = install the add-on
 * pack picked from the list (value is the list of package names).
 */
public final class OptionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Fragment fragment;
    public final Object value;

    public OptionClickListener(int kind, Fragment fragment, Object value) {
        this.kind = kind;
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 3: {
                ScanDetailsFragment f = (ScanDetailsFragment) fragment;
                // The title is trimmed, and an empty one is ignored, leaving the stored title
                // unchanged.
                String title = String.valueOf(((EditText) value).getText()).trim();
                if (title.isEmpty()) return;
                // requireContext is called here, while the fragment is attached; after detaching,
                // a call on the thread would throw.
                Context appContext = f.requireContext().getApplicationContext();
                new Thread(() -> {
                    f.scansRepository.updateTitle(appContext, f.scanId, title);
                    // Runs on the same background thread, after the title is stored.
                    new ScanDetailsTask(f, 0).run();
                }).start();
                return;
            }
            case 5: {
                OCRFragment f = (OCRFragment) fragment;
                // The delete runs on the main thread, and the refreshes follow so the removed
                // languages drop out of the lists.
                OcrModelManager.deletePack(f.requireContext(), (String) value);
                f.reloadLanguages();
                f.updateModelStatus();
                return;
            }
            case 6: {
                OCRFragment f = (OCRFragment) fragment;
                // which is the picked item's position, so the list must be in the dialog's item
                // order.
                String packageName = ((List<String>) value).get(which);
                Context appContext = f.requireContext().getApplicationContext();
                new Thread(() -> {
                    boolean ok = OcrModelManager.installAddon(appContext, packageName);
                    // The toast and the refresh go to deliverResult rather than running on the
                    // worker thread. The lists are refreshed only when a file was copied.
                    f.deliverResult(() -> {
                        ToastUtils.showText(f.requireContext(),
                                f.getString(ok ? R.string.ocr_import_success : R.string.ocr_import_error), Toast.LENGTH_SHORT);
                        if (ok) {
                            f.reloadLanguages();
                            f.updateModelStatus();
                        }
                    });
                }).start();
                return;
            }
            default:
        }
    }
}
