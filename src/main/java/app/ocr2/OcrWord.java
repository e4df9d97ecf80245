/*
 * Pairs a layout zone with the recognition result for its area. Both fields are final and set once
 * by the constructor, so an instance never changes after it is built.
 */
package app.ocr2;

import app.library.repo.TableElement;

/**
 * One block found by layout analysis (a header, column or footer zone of the page) with the
 * recognition result of its area; the result's word boxes are in page coordinates.
 */
public final class OcrWord {
    public final TableElement zone;
    public final ocrengine.OcrResult result;

    public OcrWord(TableElement zone, ocrengine.OcrResult result) {
        this.zone = zone;
        this.result = result;
    }
}
