/*
 * Drives one native Tesseract instance held in api. initEngine() checks every language code for a
 * model, starts the engine on the model directory and applies the dpi and segmentation settings.
 * The private recognize() turns a bitmap into 8-bit gray, runs recognition and collects words with
 * boxes. analyzeLayout() binarises the page with OpenCV, finds zones with LayoutDetector and runs
 * recognize() on each cropped zone.
 */
package app.ocr2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import app.library.repo.TableElement;
import app.ocr.LayoutDetector;

import de.brirovex.makeacopy.utils.ocr.OcrModelManager;

import ocrengine.OcrResult;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.ResultIterator;
import org.bytedeco.tesseract.TessBaseAPI;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import imaging.ImageProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.bytedeco.tesseract.global.tesseract.PSM_SINGLE_BLOCK;
import static org.bytedeco.tesseract.global.tesseract.RIL_WORD;
import static org.bytedeco.tesseract.global.tesseract.TessDeleteText;
import static org.bytedeco.tesseract.global.tesseract.TessResultIteratorDelete;

/**
 * The OCR engine: Tesseract with the models of OcrModelManager's directory. Set the language,
 * initEngine(), then recognize() or analyzeLayout() on one thread, and release() at the end.
 * getLanguages() lists the installed languages.
 */
public final class LanguageSource {
    private static final String TAG = "LanguageSource";

    /** True between a successful initEngine() and release(). */
    public volatile boolean ready;
    /** The resolution Tesseract assumes for the page (its user_defined_dpi): "400" with a best model, else "300". */
    public String userDefinedDpi = "300";
    public boolean useBestModel;

    private final Context context;
    private String language = "eng";
    private int pageSegMode = PSM_SINGLE_BLOCK;
    private TessBaseAPI api;

    public LanguageSource(Context context) {
        // Keeps the application context when there is one, so a passed-in activity is not held
        // past its life.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The Tesseract language, codes joined with "+", e.g. "eng+deu". */
    public void setLanguage(String language) {
        this.language = language;
    }

    /** Starts Tesseract with the language's models (bundled ones are installed first); false if one is missing. */
    public boolean initEngine() {
        // Ends any running engine first, so a second call does not leave the old native instance
        // alive, and ready stays false until the new one is up.
        release();
        File dir = OcrModelManager.getModelDir(context);
        // Each "+"-separated code is checked on its own; the first missing one stops the start
        // before any engine is made, so "eng+deu" fails if deu has no model.
        for (String code : language.split("\\+")) {
            if (!OcrModelManager.ensureInstalled(context, code)) {
                Log.w(TAG, "no model for " + code);
                return false;
            }
        }
        TessBaseAPI engine = new TessBaseAPI();
        // Tesseract's Init returns 0 on success; on failure the half-built engine is ended at once
        // and api stays null.
        if (engine.Init(dir.getAbsolutePath(), language) != 0) {
            engine.End();
            return false;
        }
        // Set on each new engine, so changes to userDefinedDpi take effect only at the next
        // initEngine().
        engine.SetVariable("user_defined_dpi", userDefinedDpi);
        engine.SetPageSegMode(pageSegMode);
        api = engine;
        ready = true;
        return true;
    }

    /** Tesseract's page segmentation mode (3 = automatic, 6 = one uniform block). */
    public void setPageSegMode(int mode) {
        pageSegMode = mode;
        if (api != null) api.SetPageSegMode(mode);
    }

    /** Reads the whole bitmap: text, mean confidence and the words with their boxes. */
    public OcrResult recognize(Bitmap bitmap) {
        return recognize(bitmap, 0, 0);
    }

    /**
     * Splits the page into header, columns and footer (LayoutDetector on the binarised page) and
     * reads each zone on its own, in that order. Each layout block is an OcrWord.
     */
    public OcrResult analyzeLayout(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (!ImageProcessor.initialized) {
            ImageProcessor.init(context);
        }
        // The native matrices are released in finally, even if detection throws.
        Mat rgba = new Mat();
        Mat gray = new Mat();
        Mat inverted = new Mat();
        ArrayList<TableElement> zones = new ArrayList<>();
        List<TableElement> columns;
        try {
            Utils.bitmapToMat(bitmap, rgba);
            // Otsu's method picks the threshold from the gray histogram, so the 0 passed to
            // threshold() below is ignored.
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
            // Ink becomes non-zero, as LayoutDetector expects.
            Imgproc.threshold(gray, inverted, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
            TableElement header = LayoutDetector.detectHeader(inverted, w, h);
            if (header != null) zones.add(header);
            TableElement footer = LayoutDetector.detectFooter(inverted, w, h);
            if (footer != null) zones.add(footer);
            columns = new LayoutDetector().detectColumns(inverted, zones, w, h);
        } finally {
            rgba.release();
            gray.release();
            inverted.release();
        }
        // Reading order is type 1 zones, then columns from left to right, then type 3 zones; a
        // zone of any other type is not read.
        ArrayList<TableElement> order = new ArrayList<>();
        for (TableElement zone : zones) if (zone.type == 1) order.add(zone);
        ArrayList<TableElement> sorted = new ArrayList<>(columns);
        // Sorted on a copy, so the list LayoutDetector returned is left unchanged.
        sorted.sort(Comparator.comparingInt(c -> c.bounds.left));
        order.addAll(sorted);
        for (TableElement zone : zones) if (zone.type == 3) order.add(zone);

        ArrayList<OcrWord> blocks = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        long confidenceSum = 0;
        int confidenceCount = 0;
        for (TableElement zone : order) {
            // A copy, so clipping to the page never changes the zone's own bounds. Zones outside
            // the page or under 2 pixels on a side are skipped; (-10, 0, 1, 50) clips to a width
            // of 1.
            Rect r = new Rect(zone.bounds);
            if (!r.intersect(0, 0, w, h) || r.width() < 2 || r.height() < 2) continue;
            // createBitmap can return the source itself when the rectangle is the whole page, so
            // the crop is recycled only when it is a separate bitmap. Passing the crop's top-left
            // corner as offset puts the word boxes in page coordinates.
            Bitmap part = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
            OcrResult result = recognize(part, r.left, r.top);
            if (part != bitmap) part.recycle();
            blocks.add(new OcrWord(zone, result));
            if (!result.text.trim().isEmpty()) {
                if (text.length() > 0) text.append("\n\n");
                text.append(result.text.trim());
            }
            // Only zones with a confidence and at least one word count toward the mean, so an
            // empty zone does not pull it down.
            if (result.confidence != null && !result.words.isEmpty()) {
                confidenceSum += result.confidence;
                confidenceCount++;
            }
        }
        if (blocks.isEmpty()) {
            // No usable zone: the whole page is one block.
            OcrResult result = recognize(bitmap);
            blocks.add(new OcrWord(new TableElement(new Rect(0, 0, w, h), 9), result));
            return new OcrResult(result.text, result.confidence, blocks);
        }
        // Integer mean of the counted zones, truncated: zones at 91 and 70 give 161 / 2 = 80; with
        // none counted it is 0.
        Integer confidence = confidenceCount > 0 ? (int) (confidenceSum / confidenceCount) : 0;
        return new OcrResult(text.toString(), confidence, blocks);
    }

    /** Ends Tesseract; the engine needs initEngine() again afterwards. */
    public void release() {
        ready = false;
        if (api != null) {
            api.End();
            api = null;
        }
    }

    /** The languages with an installed model. */
    public String[] getLanguages() {
        return OcrModelManager.installedLanguages(context);
    }

    /** Reads the bitmap; word boxes are moved by (dx, dy) into page coordinates. */
    private OcrResult recognize(Bitmap bitmap, int dx, int dy) {
        if (api == null) throw new IllegalStateException("engine not initialised");
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Needs w * h ints plus w * h bytes of heap; a 2480x3508 page takes about 35 MB for the
        // ints alone.
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] gray = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // A weighted sum of red, green and blue with weights adding to 1000, so the result
            // stays in 0..255: white gives 255 and pure red 299 * 255 / 1000 = 76.
            gray[i] = (byte) ((299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000);
        }
        // One byte per pixel and w bytes per row, matching the gray array's layout.
        api.SetImage(gray, w, h, 1, w);
        // A failed recognition gives an empty result with confidence 0 and no words rather than an
        // exception.
        if (api.Recognize(null) != 0) {
            return new OcrResult("", 0, new ArrayList<>());
        }
        BytePointer utf8 = api.GetUTF8Text();
        String text = utf8 == null || utf8.isNull() ? "" : utf8.getString(StandardCharsets.UTF_8);
        if (utf8 != null && !utf8.isNull()) TessDeleteText(utf8);
        int confidence = api.MeanTextConf();

        ArrayList<RecognizedWord> words = new ArrayList<>();
        ResultIterator it = api.GetIterator();
        if (it != null && !it.isNull()) {
            try {
                int[] left = new int[1], top = new int[1], right = new int[1], bottom = new int[1];
                it.Begin();
                // In a do-while, continue jumps to the it.Next() condition, so a word with no
                // text, only whitespace or no box is skipped and the walk still advances.
                do {
                    BytePointer p = it.GetUTF8Text(RIL_WORD);
                    if (p == null || p.isNull()) continue;
                    String word = p.getString(StandardCharsets.UTF_8);
                    TessDeleteText(p);
                    if (word.trim().isEmpty() || !it.BoundingBox(RIL_WORD, left, top, right, bottom)) continue;
                    BytePointer lang = it.WordRecognitionLanguage();
                    words.add(new RecognizedWord(word.trim(),
                            new RectF(left[0] + dx, top[0] + dy, right[0] + dx, bottom[0] + dy),
                            it.Confidence(RIL_WORD),
                            lang == null || lang.isNull() ? null : lang.getString(StandardCharsets.UTF_8)));
                } while (it.Next(RIL_WORD));
            } finally {
                TessResultIteratorDelete(it);
            }
        }
        return new OcrResult(text, confidence, words);
    }
}
