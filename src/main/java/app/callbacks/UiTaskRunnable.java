/*
 * Carries out one of sixteen small jobs for the app's camera, OCR, review, library and export
 * screens. An integer id picks the job, and the id also fixes what types the target and payload
 * must have. The heaviest job is a full text recognition pass: it rotates the picked bitmap,
 * configures and starts the engine, tries one or four orientations, keeps the best result,
 * optionally corrects it against a dictionary and hands the outcome back to the OCR screen.
 * Several jobs do repository or file work and then post a follow-up task to the activity's UI
 * thread, but only while the fragment is still attached. The scan details job starts a new thread
 * that runs the PDF-opening job. Jobs read and write the target fragment's fields directly, so
 * each relies on the fragment having set up the views and state it touches.
 */
package app.callbacks;

import app.ui.listeners.ActionClickListener2;
import app.ui.listeners.CameraTouchListener;
import app.ui.listeners.DelayedFragmentRunnable;

import app.ui.actions.CollectionItemAdapter;
import app.ui.actions.CollectionsRunnable;
import app.ui.actions.ScanDetailsTask;
import app.ui.actions.ScansLibraryRunnable;
import app.ui.actions.ThumbnailUpdateTask;
import app.ocr.model.OcrResultUpdateTask;
import app.ocr.model.RotationUpdateTask;
import app.ocr.model.ScanSettings;
import app.ocr.result.TextBlock;
import app.ocr2.LanguageSource;
import ocrengine.OcrResult;
import app.ocr2.OcrWord;
import app.ocr2.TextCorrector;
import app.lifecycle.ConstantFunction;
import app.library.repo.LibraryRepo;
import util.FeatureFlags;
import uiutils.ToastUtils;
import com.google.common.util.concurrent.ListenableFuture;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Transformations;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import de.brirovex.makeacopy.MakeACopyApplication;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanEntity;
import de.brirovex.makeacopy.ui.camera.CameraFragment;
import de.brirovex.makeacopy.ui.export.ExportFragment;
import de.brirovex.makeacopy.ui.library.CollectionsFragment;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;
import de.brirovex.makeacopy.ui.library.ScansLibraryFragment;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;
import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrOverlayView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.bytedeco.tesseract.global.tesseract.PSM_AUTO;
import static org.bytedeco.tesseract.global.tesseract.PSM_SINGLE_BLOCK;

/**
 * Holds an immutable id, target and payload. This one class serves as many different callbacks,
 * and run decides what the pair means by looking at the id.
 */
public final class UiTaskRunnable
implements Runnable {
    /**
     * Selects the case in run; ids 0 through 15 have cases.
     */
    public final int taskId;
    /**
     * The object the job acts on. Its required type depends on the id: for example, the
     * application for 0, a camera fragment for 1, and the OCR fragment for 10, 11 and 12.
     */
    public final Object target;
    /**
     * The second argument of the job, also typed by the id: for example, a Bitmap for 10, a Uri
     * for 7 and a collection name for 4.
     */
    public final Object payload;

    /**
     * Stores the three values without checking them. A mismatch between id and argument types only
     * shows up when run casts them.
     */
    public UiTaskRunnable(int taskId, Object target, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Fixes the id at 14 for syncing the review page image with its overlay. The fragment argument
     * is not stored; only the image view and overlay are kept.
     */
    public UiTaskRunnable(OcrReviewFragment fragment, ImageView imageView, OcrOverlayView overlayView) {
        this.taskId = 14;
        this.target = imageView;
        this.payload = overlayView;
    }

    /**
     * Runs recognition on the calling thread and reports back through the fragment: deliverResult
     * receives a rotation update and then a text result, and showError receives any failure or
     * cancel message. The engine taken from the fragment is released in the finally block on every
     * exit path once it has been fetched.
     */
    private void performOcr() {
        OCRFragment fragment = (OCRFragment)this.target;
        Bitmap selectedBitmap = (Bitmap)this.payload;
        // The shared cancel flag is checked before engine setup, before each orientation attempt
        // and after each attempt. Each check that finds it set reports "Cancelled" and returns
        // early; the finally block still releases the engine.
        AtomicBoolean cancelled = fragment.cancelled;
        // Elapsed time reported with the result counts from here: it covers base rotation, engine
        // setup and all attempts, but not post-processing.
        long startNanos = System.nanoTime();
        // Declared outside the try so that finally can release it. It stays null if anything fails
        // before the reference is read.
        LanguageSource engine = null;
        try {
            Integer rotationValue = fragment.cameraController.rotation.getValue();
            // Brings any stored rotation into 0..359, negatives included. For example, -90 gives
            // (-90 + 360) % 360 = 270 and 450 gives (90 + 360) % 360 = 90; a null value means 0.
            int rotation = rotationValue != null ? (rotationValue % 360 + 360) % 360 : 0;
            // A rotation of 0 reuses the selected bitmap object itself.
            Bitmap bitmap = rotation != 0 ? OCRFragment.rotateBitmap(selectedBitmap, rotation) : selectedBitmap;
            if (cancelled.get()) {
                Log.w("OCRFragment", "[OCR_LOG] Cancelled before OCR init");
                fragment.showError("Cancelled");
                return;
            }
            // If the reference holds null, each engine call below throws inside its own catch. The
            // run then ends with "Engine not initialized", and finally skips the release.
            engine = fragment.engineRef.get();
            try {
                // Marks the engine not ready before it is reconfigured; a failure here is ignored.
                engine.ready = false;
            }
            catch (Throwable throwable) {
                // ignored
            }
            String languages = (String)Transformations.map(fragment.viewModel.language, new ConstantFunction(6)).getValue();
            // A null or empty language falls back to "eng". The resolved value is also passed to
            // the dictionary correction further down.
            String language = languages == null || languages.isEmpty() ? "eng" : languages;
            try {
                engine.setLanguage(language);
            }
            catch (Throwable throwable) {
                Log.e("OCRFragment", "[OCR_LOG] Failed to set language " + language, throwable);
            }
            try {
                // Sets both fields in one expression: a best model gets DPI "400", any other model
                // gets "300". On failure the engine keeps its previous settings and a warning is
                // logged.
                engine.userDefinedDpi = (engine.useBestModel = fragment.detectBestModel(language)) ? "400" : "300";
            }
            catch (Throwable throwable) {
                Log.w("OCRFragment", "[OCR_LOG] Failed to detect/set Best model settings", throwable);
            }
            boolean initialized;
            try {
                // Any throwable from initialization is logged and counted as not initialized. That
                // leads to the error report and return just below.
                initialized = engine.initEngine();
            }
            catch (Throwable throwable) {
                Log.e("OCRFragment", "[OCR_LOG] initTesseract threw", throwable);
                initialized = false;
            }
            if (!initialized) {
                fragment.showError("Engine not initialized");
                return;
            }
            try {
                // Prep mode 2 selects automatic page segmentation and every other mode selects one
                // uniform block. A failure keeps the engine's current mode.
                engine.setPageSegMode(fragment.getPrepMode() == 2 ? PSM_AUTO : PSM_SINGLE_BLOCK);
            }
            catch (Throwable throwable) {
                // ignored
            }
            // Both switches come from the "export_options" preferences. If the preferences cannot
            // be read, auto-rotate is off and layout analysis stays off. Layout analysis needs
            // both the feature flag and the preference.
            boolean autoRotate;
            boolean layoutEnabled = false;
            try {
                SharedPreferences prefs = fragment.requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE);
                autoRotate = prefs.getBoolean("ocr_auto_rotate_apply_export", false);
                try {
                    layoutEnabled = FeatureFlags.isLayoutAnalysisAvailable() && prefs.getBoolean("layout_analysis", false);
                }
                catch (Throwable throwable) {
                    layoutEnabled = false;
                }
            }
            catch (Throwable throwable) {
                autoRotate = false;
            }
            // These turns are added on top of the base rotation. With auto-rotate on, up to four
            // attempts run; otherwise there is a single attempt at 0.
            int[] orientations = autoRotate ? new int[]{0, 90, 180, 270} : new int[]{0};
            // The winning attempt's result, size mapping and extra turn are kept together and
            // replaced together.
            OcrResult best = null;
            ScanSettings bestSettings = null;
            int bestRotation = 0;
            for (int extraRot : orientations) {
                if (cancelled.get()) {
                    Log.w("OCRFragment", "[OCR_LOG] Cancelled before OCR run (extraRot=" + extraRot + ")");
                    fragment.showError("Cancelled");
                    return;
                }
                // Rotates the bitmap that already has the base rotation, so the total turn is
                // rotation plus extraRot.
                Bitmap rotated = extraRot == 0 ? bitmap : OCRFragment.rotateBitmap(bitmap, extraRot);
                // The prep mode is read again for each attempt. Mode 0 passes the bitmap through
                // unchanged, mode 1 enhances it, and any other mode runs the full preparation with
                // false.
                int mode = fragment.getPrepMode();
                Bitmap prepared = mode == 0 ? rotated : (mode == 1 ? FeatureFlags.enhanceForOcr(rotated) : FeatureFlags.prepareForOcr(rotated, false));
                // Attempts whose preparation returns null are skipped. If every attempt is
                // skipped, best stays null and the run ends with "OCR failed (no result)".
                if (prepared == null) {
                    Log.w("OCRFragment", "prepareForOCR returned null (extraRot=" + extraRot + "), skipping attempt");
                    continue;
                }
                // Records the rotated size, the prepared size and the per-axis ratio of prepared
                // to rotated. For example, a 1000x2000 bitmap prepared to 2000x4000 gives ratios
                // 2.0 and 2.0.
                ScanSettings settings = new ScanSettings(rotated.getWidth(), rotated.getHeight(), prepared.getWidth(), prepared.getHeight(), (float)prepared.getWidth() / rotated.getWidth(), (float)prepared.getHeight() / rotated.getHeight());
                OcrResult result;
                if (layoutEnabled) {
                    // flatten the words of all layout blocks into one result
                    OcrResult layoutResult = engine.analyzeLayout(prepared);
                    // Each element of the layout result's word list carries a block result. The
                    // words of each block are appended in order, blocks with a null word list are
                    // skipped, and the text and confidence come from the layout result itself.
                    ArrayList words = new ArrayList<>();
                    for (OcrWord ocrWord : (List<OcrWord>)layoutResult.words) {
                        List blockWords = ocrWord.result.words;
                        if (blockWords != null) {
                            words.addAll(blockWords);
                        }
                    }
                    result = new OcrResult(layoutResult.text, layoutResult.confidence, words);
                } else {
                    result = engine.recognize(prepared);
                }
                if (cancelled.get()) {
                    Log.w("OCRFragment", "[OCR_LOG] Cancelled after OCR run (extraRot=" + extraRot + ")");
                    fragment.showError("Cancelled");
                    return;
                }
                if (extraRot == 0) {
                    // accept the unrotated result right away when it is confident enough
                    int confidence = result.confidence != null ? result.confidence : 0;
                    boolean hasWords = result.words != null && !result.words.isEmpty();
                    boolean empty = result.text.trim().isEmpty();
                    // The result needs words or non-blank text, plus a confidence of at least 55;
                    // a null confidence counts as 0. For example, text with confidence 60 ends the
                    // loop at once, and no other orientation is tried.
                    if ((hasWords || !empty) && confidence >= 55) {
                        best = result;
                        bestSettings = settings;
                        bestRotation = 0;
                        break;
                    }
                }
                // Decides whether this attempt replaces the current best. Having content beats
                // having none. When both sides match on content, a confidence higher by more than
                // 0.01 wins; within 0.01 the larger word count wins, and then the longer text.
                boolean better;
                if (best != null) {
                    boolean hasContent = (result.words != null && !result.words.isEmpty()) || !result.text.trim().isEmpty();
                    boolean bestHasContent = (best.words != null && !best.words.isEmpty()) || !best.text.trim().isEmpty();
                    // When content differs, the new result wins only if it is the one with
                    // content.
                    better = hasContent;
                    if (hasContent == bestHasContent) {
                        float resultConfidence = result.confidence != null ? (float)result.confidence : 0.0f;
                        float bestConfidence = best.confidence != null ? (float)best.confidence : 0.0f;
                        if (resultConfidence > bestConfidence + 0.01f) {
                            better = true;
                        } else if (Math.abs(resultConfidence - bestConfidence) <= 0.01f) {
                            int resultWordCount = result.words != null ? result.words.size() : 0;
                            int bestWordCount = best.words != null ? best.words.size() : 0;
                            // For example, two results at confidence 70 with 12 and 10 words pick
                            // the 12-word one. With equal word counts the longer text wins. With
                            // equal lengths too, better is false and the earlier attempt stays.
                            better = resultWordCount != bestWordCount ? resultWordCount > bestWordCount : result.text.length() > best.text.length();
                        } else {
                            better = false;
                        }
                    }
                } else {
                    // The first attempt that gets this far becomes the best, even when it has no
                    // words or text.
                    better = true;
                }
                if (better) {
                    bestRotation = extraRot;
                    best = result;
                    bestSettings = settings;
                }
            }
            if (best != null) {
                List words = best.words;
                String text = best.text;
                if (bestSettings != null) {
                    // The rotation update is delivered before the text result, with the settings
                    // and extra turn of the winner.
                    fragment.deliverResult(new RotationUpdateTask(fragment, bestSettings, autoRotate, bestRotation));
                    long elapsedMs = (System.nanoTime() - startNanos) / 1000000L;
                    // Stays empty unless correction or plain conversion gives non-blank text. The
                    // raw text is used only when correction throws.
                    String finalText = "";
                    String rawText = text.trim().isEmpty() ? "" : text;
                    // A null word list becomes an empty list, so correction and text building
                    // always receive a list.
                    List finalWords = words != null ? words : new ArrayList<>();
                    boolean postProcessing;
                    try {
                        // Post-processing is on when the preference is missing or cannot be read.
                        postProcessing = fragment.requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE).getBoolean("ocr_post_processing", true);
                    }
                    catch (Throwable throwable) {
                        postProcessing = true;
                    }
                    if (postProcessing) {
                        try {
                            String corrected;
                            try {
                                // If correctWithDictionary itself throws, finalWords keeps the
                                // uncorrected list. finalText is then set to the raw text, and the
                                // rethrow lands in the outer catch, which only logs it.
                                finalWords = TextCorrector.correctWithDictionary(finalWords, language, fragment.dictionary);
                                corrected = TextCorrector.toText(finalWords);
                            }
                            catch (Throwable throwable) {
                                // fall back to the raw recognized text
                                finalText = rawText;
                                throw throwable;
                            }
                            // Blank corrected text leaves finalText empty rather than falling back
                            // to the raw text.
                            if (corrected != null && !corrected.trim().isEmpty()) {
                                finalText = corrected;
                            }
                            TextCorrector.computeStats(finalWords).toString();
                        }
                        catch (Throwable throwable) {
                            Log.w("OCRFragment", "[OCR_LOG] Post-processing failed", throwable);
                        }
                    } else {
                        // Without post-processing, the text is rebuilt from the word list instead
                        // of taken from the engine's text; blank output leaves finalText empty.
                        String plainText = TextCorrector.toText(finalWords);
                        if (plainText != null && !plainText.trim().isEmpty()) {
                            finalText = plainText;
                        }
                    }
                    // The page's upright angle: the rotation the run started from plus the one
                    // that the auto-rotate tries chose.
                    Integer uprightRotation = (rotation + bestRotation) % 360;
                    // Delivers the words, text, elapsed time, upright angle, size mapping and
                    // chosen extra turn. For example, a base rotation of 270 with a chosen turn of
                    // 180 gives (270 + 180) % 360 = 90.
                    fragment.deliverResult(new OcrResultUpdateTask(fragment, finalWords, finalText, elapsedMs, uprightRotation, bestSettings, bestRotation));
                    return;
                }
            }
            // Reached when no attempt produced a result.
            fragment.showError("OCR failed (no result)");
        }
        catch (Throwable throwable) {
            Log.e("OCRFragment", "performOCR: Unexpected error", throwable);
            // Any unexpected throwable is reported with its message, or with its string form when
            // the message is null.
            fragment.showError(throwable.getMessage() != null ? throwable.getMessage() : throwable.toString());
        }
        finally {
            // Runs on every exit after the engine was fetched, including cancels and early error
            // returns; a failing release is ignored.
            if (engine != null) {
                try {
                    engine.release();
                }
                catch (Throwable throwable) {
                    // ignored
                }
            }
        }
    }

    /**
     * Dispatches on taskId. Any id without its own case, including negative ones, does nothing.
     * A target or payload of the wrong type throws ClassCastException at the cast.
     */
    @Override
    public final void run() {
        Object target = this.target;
        Object payload = this.payload;
        switch (this.taskId) {
            // Binds the info title, subtitle and hint views found in the toolbar menu's info
            // action view, then refreshes the stats. A missing menu, item or action view leaves
            // all three views null, and any failure ends the job quietly.
            case 15: {
                OcrReviewFragment ocrReviewFragment = (OcrReviewFragment)target;
                Toolbar materialToolbar = (MaterialToolbar)payload;
                ocrReviewFragment.getClass();
                try {
                    app.ocr.result.OcrResult reviewResult = null;
                    Menu menu = materialToolbar.getMenu();
                    MenuItem menuItem = menu != null ? menu.findItem(R.id.action_ocr_info) : null;
                    View actionView = menuItem != null ? menuItem.getActionView() : null;
                    ocrReviewFragment.titleView = actionView != null ? (TextView)actionView.findViewById(R.id.ocrInfoTitle) : null;
                    ocrReviewFragment.subtitleView = actionView != null ? (TextView)actionView.findViewById(R.id.ocrInfoSubtitle) : null;
                    ocrReviewFragment.hintView = actionView != null ? (TextView)actionView.findViewById(R.id.ocrInfoHint) : null;
                    try {
                        // If reading the current result fails, updateStats receives null.
                        reviewResult = ocrReviewFragment.state.result.getValue();
                    }
                    catch (Throwable throwable) {
                        // ignored
                    }
                    ocrReviewFragment.updateStats(reviewResult);
                    return;
                }
                catch (Throwable throwable) {
                    return;
                }
            }
            case 14: {
                // Matches the overlay to the review page image.
                OcrReviewFragment.syncPageImage((ImageView)target, (OcrOverlayView)payload);
                return;
            }
            // Spreads edited text over the result's blocks, one whitespace-separated word per
            // block in order. For example, "foo  bar baz" with two blocks gives "foo" to the first
            // and "bar" to the second, and "baz" is dropped; with fewer words than blocks, the
            // remaining blocks keep their text.
            case 13: {
                OcrReviewFragment ocrReviewFragment = (OcrReviewFragment)target;
                EditText editText = (EditText)payload;
                // A null editor, missing result, null or empty block list, or blank text returns
                // before any checkpoint is taken, so nothing changes.
                if (editText == null) return;
                try {
                    app.ocr.result.OcrResult reviewResult = ocrReviewFragment.state.result.getValue();
                    if (reviewResult == null) return;
                    ArrayList<TextBlock> blocks = reviewResult.blocks;
                    if (blocks == null) return;
                    if (blocks.isEmpty()) return;
                    String editedText = (editText.getText() == null ? "" : editText.getText().toString()).trim();
                    String[] words = editedText.isEmpty() ? new String[0] : editedText.split("\\s+");
                    int updateCount = Math.min(reviewResult.blocks.size(), words.length);
                    if (updateCount == 0) return;
                    // checkpoint precedes the in-place mutation of the blocks, and setResult
                    // follows it with the same result object. Null blocks are skipped.
                    ocrReviewFragment.state.checkpoint();
                    for (int i = 0; i < updateCount; ++i) {
                        TextBlock textBlock = reviewResult.blocks.get(i);
                        if (textBlock != null) {
                            String word = words[i];
                            // Only blocks whose text actually differs are written.
                            if (!word.equals(textBlock.text)) {
                                textBlock.text = word;
                            }
                        }
                    }
                    ocrReviewFragment.state.setResult(reviewResult);
                    ocrReviewFragment.refresh();
                    return;
                }
                catch (Throwable throwable) {
                    return;
                }
            }
            case 12: {
                OCRFragment ocrFragment = (OCRFragment)target;
                String ocrLanguage = (String)payload;
                // Hands the chosen OCR language to the view model.
                ocrFragment.viewModel.setLanguage(ocrLanguage);
                return;
            }
            case 11: {
                OCRFragment ocrFragment = (OCRFragment)target;
                // The payload runs only while the fragment is attached and its language field
                // exists; otherwise it is dropped silently.
                Runnable runnable = (Runnable)payload;
                if (!ocrFragment.isAdded()) return;
                if (ocrFragment.languageField == null) return;
                runnable.run();
                return;
            }
            case 10: {
                // Runs the whole recognition pass on the thread executing this task.
                performOcr();
                return;
            }
            case 9: {
                // Removes the scan from the fragment's current collection, then posts
                // ScansLibraryRunnable with 0 to the UI thread. A repository failure is logged,
                // other failures are ignored, and the refresh is still posted if the fragment is
                // attached.
                ScansLibraryFragment scansLibraryFragment = (ScansLibraryFragment)target;
                ScanEntity scanEntity = (ScanEntity)payload;
                try {
                    LibraryRepo repository = scansLibraryFragment.collectionsRepository;
                    scansLibraryFragment.requireContext();
                    String id = scanEntity.id;
                    String collectionId = scansLibraryFragment.collectionId;
                    try {
                        repository.removeScanFromCollection(scansLibraryFragment.requireContext(), id, collectionId);
                    }
                    catch (Throwable throwable) {
                        Log.e("CollectionsRepo", "removeScanFromCollection failed", throwable);
                    }
                }
                catch (Throwable throwable) {
                    // ignored
                }
                // The attachment check keeps requireActivity from throwing once the fragment has
                // left its activity.
                if (!scansLibraryFragment.isAdded()) return;
                scansLibraryFragment.requireActivity().runOnUiThread(new ScansLibraryRunnable(scansLibraryFragment, 0));
                return;
            }
            case 8: {
                Fragment scanDetailsFragment = (ScanDetailsFragment)target;
                CollectionEntity collectionEntity = (CollectionEntity)payload;
                // Shows a short toast naming the collection the scan was added to.
                ToastUtils.showText(scanDetailsFragment.requireContext(), scanDetailsFragment.getString(R.string.details_added_to_collection, collectionEntity.name), Toast.LENGTH_SHORT);
                return;
            }
            case 7: {
                // Run on its own thread by the details job. It opens the PDF read-only, hands the
                // descriptor and renderer to the fragment, renders page 0 and posts
                // ThumbnailUpdateTask with 1 to the UI thread.
                ScanDetailsFragment scanDetailsFragment = (ScanDetailsFragment)target;
                Uri uri = (Uri)payload;
                ParcelFileDescriptor parcelFileDescriptor = null;
                PdfRenderer pdfRenderer = null;
                try {
                    parcelFileDescriptor = scanDetailsFragment.requireContext().getContentResolver().openFileDescriptor(uri, "r");
                    // A null descriptor is turned into an exception so that it goes through the
                    // same cleanup as other failures.
                    if (parcelFileDescriptor == null) throw new RuntimeException("PFD null");
                    pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                    // On success the fragment holds the descriptor and renderer open; they are not
                    // closed here.
                    scanDetailsFragment.descriptor = parcelFileDescriptor;
                    scanDetailsFragment.renderer = pdfRenderer;
                    // Clamps the page count so it is never negative, and resets the current page
                    // to the first page.
                    scanDetailsFragment.pageCount = Math.max(0, pdfRenderer.getPageCount());
                    scanDetailsFragment.currentPage = 0;
                    Bitmap bitmap = scanDetailsFragment.renderPage(0);
                    if (!scanDetailsFragment.isAdded()) return;
                    scanDetailsFragment.requireActivity().runOnUiThread(new ThumbnailUpdateTask(scanDetailsFragment, bitmap, 1));
                    return;
                }
                catch (Throwable throwable) {
                    // fall through to cleanup
                }
                // Failure path: closes whatever was opened and clears the fragment's fields,
                // including fields set before a later step such as rendering threw. It then posts
                // ScanDetailsTask with 4 if the fragment is attached.
                if (pdfRenderer != null) {
                    try {
                        pdfRenderer.close();
                    }
                    catch (Throwable throwable) {
                        // ignored
                    }
                }
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    }
                    catch (Throwable throwable) {
                        // ignored
                    }
                }
                scanDetailsFragment.renderer = null;
                scanDetailsFragment.descriptor = null;
                if (!scanDetailsFragment.isAdded()) return;
                scanDetailsFragment.requireActivity().runOnUiThread(new ScanDetailsTask(scanDetailsFragment, 4));
                return;
            }
            case 6: {
                // Fills the details screen for a loaded scan. A null scan shows an "unavailable"
                // toast and goes back.
                ScanDetailsFragment scanDetailsFragment = (ScanDetailsFragment)target;
                ScanEntity scanEntity = (ScanEntity)payload;
                scanDetailsFragment.scan = scanEntity;
                if (scanEntity == null) {
                    ToastUtils.showResource(scanDetailsFragment.requireContext(), R.string.details_file_unavailable, Toast.LENGTH_SHORT);
                    scanDetailsFragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
                String title = scanEntity.title;
                // The title falls back to the scan id when it is null or empty.
                scanDetailsFragment.titleView.setText(title != null && !title.isEmpty() ? scanEntity.title : scanEntity.id);
                String createdText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(scanEntity.createdAt));
                // The page count shown is at least 1.
                String pagesText = scanDetailsFragment.getString(R.string.details_pages_format, Integer.valueOf(Math.max(1, scanEntity.pageCount)));
                Uri uri = scanDetailsFragment.getFileUri();
                // Needs a uri that passes the accessibility check. This flag controls the open and
                // share buttons, the relink button, whether a PDF is loaded and the "unavailable"
                // note.
                boolean available = uri != null && FeatureFlags.isUriAccessible(scanDetailsFragment.requireContext(), uri);
                // derive a human readable folder from the file uri
                String folder = null;
                if (uri != null) {
                    // Breaking out of this label keeps the folder found so far; running off the
                    // end sets it to null. The sources are tried in order: the parent directory of
                    // a file uri, the content provider's relative_path, the document id, and
                    // finally the uri's path segments. A later source only fills an empty result.
                    folderLookup: {
                        Context applicationContext;
                        try {
                            String scheme = uri.getScheme();
                            if (scheme != null && scheme.equalsIgnoreCase("file")) {
                                String path = uri.getPath();
                                if (path != null) {
                                    File parentFile = new File(path).getParentFile();
                                    if (parentFile != null) {
                                        folder = parentFile.getAbsolutePath();
                                        break folderLookup;
                                    }
                                }
                            }
                            applicationContext = scanDetailsFragment.requireContext().getApplicationContext();
                        }
                        catch (Throwable throwable) {
                            // If the context cannot be obtained, the lookup ends with the folder
                            // still null.
                            break folderLookup;
                        }
                        Cursor cursor = null;
                        try {
                            // Queries relative_path and uses the first row's non-blank value. Any
                            // failure resets the folder to null and moves on.
                            cursor = applicationContext.getContentResolver().query(uri, new String[]{"relative_path"}, null, null, null);
                            String relativePath;
                            if (cursor != null && cursor.moveToFirst() && (relativePath = cursor.getString(0)) != null && !relativePath.trim().isEmpty()) {
                                folder = relativePath.trim();
                            }
                        }
                        catch (Throwable throwable) {
                            folder = null;
                        }
                        finally {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                }
                                catch (Throwable throwable) {
                                    // ignored
                                }
                            }
                        }
                        try {
                            if (DocumentsContract.isDocumentUri(applicationContext, uri)) {
                                String documentId = DocumentsContract.getDocumentId(uri);
                                if (documentId != null) {
                                    // Drops everything up to the first colon and keeps what
                                    // precedes the last slash. For example,
                                    // "primary:Documents/Scans/a.pdf" yields "Documents/Scans". A
                                    // slash at index 0 or no slash yields nothing.
                                    int colon = documentId.indexOf(':');
                                    if (colon >= 0) {
                                        documentId = documentId.substring(colon + 1);
                                    }
                                    int slash = documentId.lastIndexOf('/');
                                    if (slash > 0) {
                                        String parent = documentId.substring(0, slash);
                                        if (!parent.trim().isEmpty() && (folder == null || folder.trim().isEmpty())) {
                                            folder = parent.trim();
                                        }
                                    }
                                }
                            }
                        }
                        catch (Throwable throwable) {
                            // ignored
                        }
                        try {
                            if (folder == null || folder.trim().isEmpty()) {
                                // Joins every segment except the last with '/'. For example,
                                // segments [tree, docs, a.pdf] give "tree/docs"; a single segment
                                // gives nothing.
                                List<String> pathSegments = uri.getPathSegments();
                                if (pathSegments != null && pathSegments.size() > 1) {
                                    StringBuilder segments = new StringBuilder();
                                    for (int i = 0; i < pathSegments.size() - 1; ++i) {
                                        if (segments.length() > 0) {
                                            segments.append('/');
                                        }
                                        segments.append(pathSegments.get(i));
                                    }
                                    if (segments.length() > 0) {
                                        folder = segments.toString();
                                    }
                                }
                            }
                            if (folder != null) {
                                // Strips trailing slashes, for example "Documents/Scans/" becomes
                                // "Documents/Scans".
                                while (folder.endsWith("/")) {
                                    folder = folder.substring(0, folder.length() - 1);
                                }
                            }
                            if (folder != null && !folder.isEmpty()) {
                                break folderLookup;
                            }
                        }
                        catch (Throwable throwable) {
                            // ignored
                        }
                        // Reached when no source produced a non-empty folder or the final step
                        // threw.
                        folder = null;
                    }
                }
                // Builds the meta line as created date • pages, then optionally • Folder, • File
                // and the unavailable note.
                StringBuilder builder = new StringBuilder();
                builder.append(createdText);
                builder.append(" \u2022 ");
                builder.append(pagesText);
                if (folder != null && !folder.trim().isEmpty()) {
                    builder.append(" \u2022 Folder: ");
                    builder.append(folder);
                }
                String fileName = null;
                if (uri != null) {
                    try {
                        // The display name comes first; when it is missing or blank, the uri's
                        // last path segment is used.
                        fileName = FeatureFlags.getDisplayName(scanDetailsFragment.requireContext(), uri);
                    }
                    catch (Throwable throwable) {
                        // ignored
                    }
                    if (fileName == null || fileName.trim().isEmpty()) {
                        try {
                            fileName = uri.getLastPathSegment();
                        }
                        catch (Throwable throwable) {
                            // ignored
                        }
                    }
                }
                if (fileName != null && !fileName.trim().isEmpty()) {
                    builder.append(" \u2022 ");
                    builder.append("File: ");
                    builder.append(fileName);
                }
                if (!available) {
                    builder.append(" \u2022 ");
                    builder.append(scanDetailsFragment.getString(R.string.details_file_unavailable));
                }
                scanDetailsFragment.metaView.setText(builder.toString());
                View openButton = scanDetailsFragment.openButton;
                if (openButton != null) {
                    openButton.setEnabled(available);
                }
                View shareButton = scanDetailsFragment.shareButton;
                if (shareButton != null) {
                    shareButton.setEnabled(available);
                }
                View relinkButton = scanDetailsFragment.relinkButton;
                if (relinkButton != null) {
                    if (!available) {
                        relinkButton.setVisibility(View.VISIBLE);
                        // The relink button is shown, with the current uri, only while the file is
                        // unavailable.
                        scanDetailsFragment.relinkButton.setOnClickListener(new ActionClickListener2(3, scanDetailsFragment, uri));
                    } else {
                        relinkButton.setVisibility(View.GONE);
                    }
                }
                boolean completedEntry;
                try {
                    String sourceMetaJson = scanEntity.sourceMetaJson;
                    // Marks a completed entry by finding the quoted marker in the source metadata.
                    // A completed entry previews its first export path before the cover; any other
                    // entry uses the cover before the first export.
                    completedEntry = sourceMetaJson != null && sourceMetaJson.contains("\"CompletedScanEntry\"");
                }
                catch (Throwable throwable) {
                    completedEntry = false;
                }
                String previewPath;
                if (completedEntry) {
                    previewPath = FeatureFlags.firstExportPath(scanEntity.exportPathsJson);
                    if (previewPath == null || previewPath.isEmpty()) {
                        previewPath = scanEntity.coverPath;
                    }
                } else {
                    String coverPath = scanEntity.coverPath;
                    previewPath = coverPath != null && !coverPath.isEmpty() ? scanEntity.coverPath : FeatureFlags.firstExportPath(scanEntity.exportPathsJson);
                }
                boolean showPdf = false;
                Uri pdfUri = scanDetailsFragment.getFileUri();
                // Treats the uri as a PDF if isPdfUri says so, or if the resolver's MIME type
                // equals application/pdf or contains "pdf" in any case.
                if (pdfUri != null) {
                    boolean isPdf = ScanDetailsFragment.isPdfUri(pdfUri);
                    if (!isPdf) {
                        try {
                            String type = scanDetailsFragment.requireContext().getContentResolver().getType(pdfUri);
                            isPdf = type != null && ("application/pdf".equalsIgnoreCase(type) || type.toLowerCase(Locale.ROOT).contains("pdf"));
                        }
                        catch (Throwable throwable) {
                            // ignored
                        }
                    }
                    if (isPdf && available) {
                        // Closes any previous PDF and hides the page controls before the
                        // background open starts.
                        scanDetailsFragment.closePdf();
                        View pageControls = scanDetailsFragment.pageControls;
                        if (pageControls != null) {
                            pageControls.setVisibility(View.GONE);
                        }
                        // The PDF is opened on a new thread by the job with id 7, and the image
                        // preview is skipped.
                        new Thread(new UiTaskRunnable(7, scanDetailsFragment, pdfUri)).start();
                        showPdf = true;
                    }
                }
                if (!showPdf) {
                    View pageControls = scanDetailsFragment.pageControls;
                    if (pageControls != null) {
                        pageControls.setVisibility(View.GONE);
                    }
                    scanDetailsFragment.showImage(previewPath);
                }
                // The loading view is hidden and the content shown in both the PDF and the image
                // branches.
                scanDetailsFragment.loadingView.setVisibility(View.GONE);
                scanDetailsFragment.contentView.setVisibility(View.VISIBLE);
                return;
            }
            case 5: {
                // Replaces the adapter's items with the new list and notifies it. It then shows
                // the list, with the empty view visible only when the new list is empty.
                CollectionsFragment collectionsFragment = (CollectionsFragment)target;
                ArrayList newItems = (ArrayList)payload;
                CollectionItemAdapter collectionItemAdapter = collectionsFragment.adapter;
                ArrayList items = collectionItemAdapter.items;
                items.clear();
                items.addAll(newItems);
                collectionItemAdapter.notifyDataSetChanged();
                collectionsFragment.loadingView.setVisibility(View.GONE);
                collectionsFragment.listView.setVisibility(View.VISIBLE);
                collectionsFragment.emptyView.setVisibility(View.GONE);
                collectionsFragment.emptyView.setVisibility(newItems.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            }
            case 4: {
                // Creates a collection with the given name, ignoring failures. It then posts
                // CollectionsRunnable with 1 to the UI thread if the fragment is attached.
                CollectionsFragment collectionsFragment = (CollectionsFragment)target;
                String collectionName = (String)payload;
                try {
                    collectionsFragment.collectionsRepository.createCollection(collectionsFragment.requireContext(), collectionName);
                }
                catch (Throwable throwable) {
                    // ignored
                }
                if (!collectionsFragment.isAdded()) return;
                collectionsFragment.requireActivity().runOnUiThread(new CollectionsRunnable(collectionsFragment, 1));
                return;
            }
            case 3: {
                ExportFragment exportFragment = (ExportFragment)target;
                // The payload runs only while the fragment is attached and its binding exists.
                Runnable runnable = (Runnable)payload;
                if (!exportFragment.isAdded()) return;
                if (exportFragment.binding == null) return;
                runnable.run();
                return;
            }
            case 2: {
                // Hides the first view when present and shows the recycler view, which must not be
                // null.
                View view = (View)target;
                View recyclerView = (RecyclerView)payload;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                recyclerView.setVisibility(View.VISIBLE);
                return;
            }
            case 1: {
                // Finishes camera setup once the provider future resolves. It returns early if the
                // binding, attachment or view is gone, then binds with tier 1 and sets up the
                // flash, exposure, zoom and touch areas. Failures schedule one delayed retry.
                CameraFragment cameraFragment = (CameraFragment)target;
                Future future = (ListenableFuture)payload;
                try {
                    if (cameraFragment.binding == null) return;
                    if (!cameraFragment.isAdded()) return;
                    if (cameraFragment.getView() == null) return;
                    // get blocks the running thread until the provider future completes; its
                    // exceptions land in the catch below.
                    cameraFragment.cameraProvider = (ProcessCameraProvider)future.get();
                    if (cameraFragment.cameraProvider == null) {
                        ToastUtils.showResource(cameraFragment.requireContext(), R.string.error_camera_provider_null, Toast.LENGTH_SHORT);
                        cameraFragment.binding.statusText.setText(R.string.loading_camera);
                        Log.w("CameraFragment", "initializeCamera: cameraProvider is null");
                        return;
                    }
                    // Binding with tier 1 is expected to set the camera; if it is still null, one
                    // retry is scheduled instead of continuing.
                    cameraFragment.bindWithTier(1);
                    if (cameraFragment.camera == null) {
                        Log.e("CameraFragment", "initializeCamera: camera is null after bindWithTier, cannot proceed");
                        cameraFragment.binding.statusText.setText(R.string.loading_camera);
                        // The flag is set and not cleared here, so further failures while it is
                        // set schedule no extra retry. The retry posts DelayedFragmentRunnable
                        // with 3 after 3000 ms.
                        if (cameraFragment.retryScheduled) return;
                        cameraFragment.retryScheduled = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new DelayedFragmentRunnable(cameraFragment, 3), 3000L);
                        return;
                    }
                    cameraFragment.flashAvailable = cameraFragment.camera.getCameraInfo().hasFlashUnit();
                    cameraFragment.binding.flashButton.setVisibility(cameraFragment.flashAvailable ? View.VISIBLE : View.GONE);
                    // Each successful setup starts with the torch off and shows the flash-off
                    // icon.
                    cameraFragment.torchEnabled = false;
                    cameraFragment.binding.flashButton.setImageResource(R.drawable.ic_flash_off);
                    cameraFragment.binding.statusText.setText(R.string.loading_camera);
                    if (cameraFragment.camera != null) {
                        cameraFragment.refreshExposure();
                    }
                    cameraFragment.setupZoom();
                    // The left and right touch areas get the same listener class, distinguished by
                    // 0 and 1.
                    cameraFragment.binding.leftTouchArea.setOnTouchListener(new CameraTouchListener(cameraFragment, 0));
                    cameraFragment.binding.rightTouchArea.setOnTouchListener(new CameraTouchListener(cameraFragment, 1));
                }
                catch (Exception exception) {
                    // The UI is touched only if the fragment is still attached and bound. After a
                    // toast with the error message, a single retry posts DelayedFragmentRunnable
                    // with 5 after 3000 ms.
                    if (!cameraFragment.isAdded()) return;
                    if (cameraFragment.binding == null) return;
                    Log.e("CameraFragment", "Camera init error: " + exception.getMessage(), exception);
                    ToastUtils.showText(cameraFragment.requireContext(), cameraFragment.getString(R.string.error_camera_start_failed, exception.getMessage()), Toast.LENGTH_LONG);
                    cameraFragment.binding.statusText.setText(R.string.loading_camera);
                    if (cameraFragment.retryScheduled) return;
                    cameraFragment.retryScheduled = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedFragmentRunnable(cameraFragment, 5), 3000L);
                    return;
                }
                return;
            }
            case 0: {
                MakeACopyApplication makeACopyApplication = (MakeACopyApplication)target;
                Context context = (Context)payload;
                makeACopyApplication.getClass();
                try {
                    // Starts the application's services with the given context; any failure is
                    // ignored.
                    makeACopyApplication.services.init(context);
                    return;
                }
                catch (Throwable throwable) {
                    // ignored
                }
                return;
            }
        }
    }
}
