/*
 * Styles an AlertDialog once it is shown, choosing between two looks by an integer mode fixed at
 * construction. Modes 0, 1 and 2 only tint the buttons through ScanUtils, and any other mode also
 * shrinks the button text and side padding. The fragment supplies both the context for tinting and
 * the display density for converting dp to pixels.
 */
package app.ocr.review;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;
import app.scan.ScanUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final OcrReviewFragment fragment;
    public final AlertDialog dialog;

    public DialogShowListener(OcrReviewFragment fragment, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface shownDialog) {
        // Modes 0 to 2 take the same path, so only a mode outside that range gets the compact
        // look.
        switch (this.mode) {
            case 0: applyStyle(this.fragment, this.dialog, shownDialog);
                break;
            case 1: applyStyle(this.fragment, this.dialog, shownDialog);
                break;
            case 2: applyStyle(this.fragment, this.dialog, shownDialog);
                break;
            default: applyCompactStyle(this.fragment, this.dialog, shownDialog);
                break;
        }
    }

    private static final void applyStyle(OcrReviewFragment fragment, AlertDialog dialog, DialogInterface shownDialog) {
        ScanUtils.tintDialogButtons(dialog, fragment.requireContext());
    }

    // Styles the dialog and shrinks its buttons to 12dp text with 8dp side padding
    private static final void applyCompactStyle(OcrReviewFragment fragment, AlertDialog dialog, DialogInterface shownDialog) {
        ScanUtils.tintDialogButtons(dialog, fragment.requireContext());
        // Tinting is already done before this point, so if resizing fails the dialog keeps its
        // tint and only the compact sizing is lost.
        try {
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            // Converts 12dp to pixels by hand and sets it with COMPLEX_UNIT_PX, so it is not
            // scaled again; at density 2.0 this gives 24px.
            float textPx = 12f * fragment.getResources().getDisplayMetrics().density;
            if (positive != null) positive.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx);
            if (negative != null) negative.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx);
            if (neutral != null) neutral.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx);
            // Truncated to whole pixels; at density 1.5, 8dp gives 12px, and at density 2.625 it
            // gives 21px.
            int pad = (int) (8 * fragment.getResources().getDisplayMetrics().density);
            if (positive != null) positive.setPadding(pad, 0, pad, 0);
            if (negative != null) negative.setPadding(pad, 0, pad, 0);
            if (neutral != null) neutral.setPadding(pad, 0, pad, 0);
        } catch (Throwable ignored) {
        }
    }
}
