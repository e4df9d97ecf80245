/*
 * Tints the buttons of an OCR dialog through ScanUtils, using the fragment's context, once the
 * dialog appears.
 */
package app.ocr.model;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.brirovex.makeacopy.ui.ocr.OCRFragment;

import app.scan.ScanUtils;

/**
 * Styles an OCR dialog once it is shown.
 */
public final class OcrDialogShowListener implements DialogInterface.OnShowListener {

    /**
     * Every value styles the dialog the same way; kind only tells the callers apart.
     */
    public final int kind;
    public final OCRFragment fragment;
    /**
     * Held from construction and tinted instead of the onShow argument, so the listener must be
     * set on this same dialog.
     */
    public final AlertDialog dialog;

    public OcrDialogShowListener(OCRFragment fragment, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dlg) {
        switch (kind) {
            case 1: {
                // requireContext throws if the fragment is no longer attached when the dialog
                // shows.
                ScanUtils.tintDialogButtons(dialog, fragment.requireContext());
                return;
            }
            case 2: {
                ScanUtils.tintDialogButtons(dialog, fragment.requireContext());
                return;
            }
            case 3: {
                ScanUtils.tintDialogButtons(dialog, fragment.requireContext());
                return;
            }
            case 4: {
                ScanUtils.tintDialogButtons(dialog, fragment.requireContext());
                return;
            }
            default: {
                ScanUtils.tintDialogButtons(dialog, fragment.requireContext());
                return;
            }
        }
    }
}
