/*
 * Shares one OCR result between screens and keeps a private deep copy of it as first published, so
 * a block can be compared with how it was recognised.
 */
package app.ocr.review;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ocr.result.OcrResult;
import app.ocr.result.TextBlock;

/**
 * Activity-scoped holder of the OCR result under review. The OCR screen publishes a new result;
 * the review screen edits it in place between checkpoint() and setResult().
 */
public final class OcrSharedViewModel extends ViewModel {
    public final MutableLiveData<OcrResult> result = new MutableLiveData<>();
    /** The result as the OCR screen delivered it, before any edit. */
    private OcrResult original;

    /** Publishes a result. A result other than the current one starts a new review. */
    public void setResult(OcrResult newResult) {
        // Compares identity, not equals: republishing the same edited object keeps the first copy,
        // while a new object such as a fresh OCR run replaces it; null clears it.
        if (newResult != result.getValue()) {
            original = newResult == null ? null : newResult.copy();
        }
        result.setValue(newResult);
    }

    /** Marks the start of an edit. The review has no undo, so no snapshot is kept. */
    public void checkpoint() {
    }

    /** The block with this id as first recognised, or null. */
    public TextBlock originalBlock(int id) {
        if (original == null) return null;
        // Searches in stored order and returns the first match, so duplicate ids yield the
        // earliest block.
        for (TextBlock block : original.blocks) {
            if (block != null && block.id == id) return block;
        }
        return null;
    }
}
