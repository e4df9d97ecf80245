/*
 * A mutable block record; copy() clones the box array, so editing the copy's box leaves the source
 * alone, while text and lang are shared immutable strings.
 */
package app.ocr.result;

/**
 * One recognised text block of the OCR review: its text, its box on the page as
 * [left, top, width, height], its confidence (0..1) and its language code (null = the page's).
 */
public final class TextBlock {
    public int id;
    public String text;
    public int[] box = new int[4];
    public float confidence;
    public String lang;

    public TextBlock copy() {
        TextBlock b = new TextBlock();
        b.id = id;
        b.text = text;
        b.box = box.clone();
        b.confidence = confidence;
        b.lang = lang;
        return b;
    }
}
