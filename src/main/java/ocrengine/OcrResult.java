/*
 * Bundles the three outputs of a recognition run into one object that cannot change after it is
 * built.
 */
package ocrengine;

import java.util.List;

/**
 * What one recognition run of the OCR engine returns: the page text, the engine's mean
 * confidence (0-100, null when unknown) and the words (app.ocr2.RecognizedWord) or, after layout
 * analysis, the layout blocks (app.ocr2.OcrWord).
 */
public final class OcrResult {
    public final String text;
    public final Integer confidence;
    /**
     * This is a raw List, so callers must cast each element according to whether layout analysis
     * ran.
     */
    public final List words;

    public OcrResult(String text, Integer confidence, List words) {
        this.text = text;
        this.confidence = confidence;
        this.words = words;
    }
}
