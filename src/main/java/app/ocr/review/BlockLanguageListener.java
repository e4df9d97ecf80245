/*
 * Handles the language dialog's buttons for one text block, editing that block in place inside the
 * shared OCR state. The checked index is read from selected[0] only when a button is pressed, so a
 * selection stored there after the listener was built still counts.
 */
package app.ocr.review;

import android.content.DialogInterface;

import app.ocr.result.OcrResult;
import app.ocr.result.TextBlock;

import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;

/**
 * Buttons of the block language dialog: mode 0 (neutral) clears the block's own language, mode 1
 * (positive) sets the checked one. Then the result is published and the screen redrawn.
 */
public final class BlockLanguageListener implements DialogInterface.OnClickListener {
    public final OcrReviewFragment fragment;
    public final int[] selected;
    public final String[] codes;
    public final TextBlock block;
    public final int mode;

    public BlockLanguageListener(OcrReviewFragment fragment, int[] selected, String[] codes, TextBlock block, int mode) {
        this.fragment = fragment;
        this.selected = selected;
        this.codes = codes;
        this.block = block;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String lang;
        if (mode == 0) {
            lang = null;
        } else {
            int i = selected[0];
            // Nothing checked leaves the block as it is.
            if (i < 0 || i >= codes.length) return;
            lang = codes[i];
        }
        // The block is changed inside the published result, so setResult() receives that same
        // object. Because it is the current value, the saved original is kept and observers are
        // still notified.
        fragment.state.checkpoint();
        OcrResult res = fragment.state.result.getValue();
        block.lang = lang;
        if (res != null) {
            fragment.state.setResult(res);
        }
        fragment.refresh();
    }
}
