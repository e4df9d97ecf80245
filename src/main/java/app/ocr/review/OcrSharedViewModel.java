package app.ocr.review;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ocr.result.OcrResult;
import app.ocr.result.TextBlock;

import java.util.ArrayDeque;

/**
 * Activity-scoped holder of the OCR result under review. The OCR screen publishes a new result;
 * the review screen edits it in place between checkpoint() (an undo snapshot) and setResult().
 */
public final class OcrSharedViewModel extends ViewModel {
    private static final int MAX_UNDO = 20;

    public final MutableLiveData<OcrResult> result = new MutableLiveData<>();
    private final ArrayDeque<OcrResult> undoStack = new ArrayDeque<>();
    /** The result as the OCR screen delivered it, before any edit. */
    private OcrResult original;

    /** Publishes a result. A result other than the current one starts a new review. */
    public void setResult(OcrResult r) {
        if (r != result.getValue()) {
            undoStack.clear();
            original = r == null ? null : r.copy();
        }
        result.setValue(r);
    }

    /** Keeps a copy of the current result so the next edit can be undone. */
    public void checkpoint() {
        OcrResult current = result.getValue();
        if (current == null) return;
        undoStack.push(current.copy());
        while (undoStack.size() > MAX_UNDO) {
            undoStack.removeLast();
        }
    }

    /** The block with this id as first recognised, or null. */
    public TextBlock originalBlock(int id) {
        if (original == null) return null;
        for (TextBlock b : original.blocks) {
            if (b != null && b.id == id) return b;
        }
        return null;
    }
}
