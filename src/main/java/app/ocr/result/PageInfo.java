/*
 * A width and height pair; copy() returns a new instance with the same two values, so changing one
 * leaves the other alone.
 */
package app.ocr.result;

/**
 * Size of the page the OCR boxes refer to (the prepared bitmap the engine read), in pixels.
 */
public final class PageInfo {
    public int width;
    public int height;

    public PageInfo copy() {
        PageInfo p = new PageInfo();
        p.width = width;
        p.height = height;
        return p;
    }
}
