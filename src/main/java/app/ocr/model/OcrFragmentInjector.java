package app.ocr.model;

/** Marks the component that can inject OCRFragment. */
public interface OcrFragmentInjector {
}
