/*
 * A plain mutable result; copy() duplicates the page and every block through their own copy
 * methods.
 */
package app.ocr.result;

import java.util.ArrayList;

/**
 * The OCR result that the OCR screen hands to the review screen: the page and its text blocks in
 * reading order.
 */
public final class OcrResult {
    public PageInfo page = new PageInfo();
    public ArrayList<TextBlock> blocks = new ArrayList<>();

    /** A deep copy, so that later edits of this result do not change the copy. */
    public OcrResult copy() {
        OcrResult r = new OcrResult();
        r.page = page.copy();
        for (TextBlock b : blocks) {
            // A null entry stays null in the copy, so indexes and order match the source.
            r.blocks.add(b == null ? null : b.copy());
        }
        return r;
    }
}
