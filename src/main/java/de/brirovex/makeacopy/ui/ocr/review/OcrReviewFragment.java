/*
 * Shows an OCR result over its page image and lets the user correct it. The result comes from the
 * activity-scoped OcrSharedViewModel, and the page image and rotation come from the shared
 * CameraController. Every change of the result calls refresh, which pushes it into the overlay,
 * text layer, minimap and toolbar statistics and then lines the page image up with the overlay.
 * Block dialogs and menus hand the chosen action, together with this fragment, to listener
 * classes. exportResult turns the blocks back into words for the OCR screen's
 * ExportSettingsViewModel before navigating on.
 */
package de.brirovex.makeacopy.ui.ocr.review;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;

import app.callbacks.UiTaskRunnable;
import app.camera.CameraController;
import app.ocr.model.OcrMenuClickListener;
import app.ocr.model.OcrUiState;
import app.ocr.result.OcrResult;
import app.ocr.result.TextBlock;
import app.ocr.review.DialogShowListener;
import app.ocr.review.OcrSharedViewModel;
import app.ocr.review.ReviewActionListener;
import app.ocr.review.ZoomMenuListener;
import app.ocr2.LanguageSource;
import app.ocr2.RecognizedWord;
import app.ocr2.TextCorrector;
import app.scan.ScanUtils;
import app.ui.listeners.ActionClickListener2;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.review.view.MinimapView;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrOverlayView;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrTextLayerView;

import settings.ExportSettingsViewModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;

/**
 * The OCR review screen: the page with the recognised blocks over it. A tap on a block offers
 * edit, merge, split, delete, case and language; the chips zoom and open the actions (show or
 * hide the text, select and edit the whole text, export, details, minimap). Edits go through the
 * activity-scoped OcrSharedViewModel (state).
 */
public class OcrReviewFragment extends Fragment {
    /** The result under review, shared with the OCR screen. */
    public OcrSharedViewModel state;
    /** An engine, for the installed languages. */
    public final Supplier<LanguageSource> languageSource = () -> new LanguageSource(requireContext());
    /**
     * Kept across view rebuilds, because onViewCreated applies it to each new minimap.
     */
    public boolean minimapVisible = true;
    /** The toolbar info item's views (UiTaskRunnable kind 15). */
    public TextView titleView;
    public TextView subtitleView;
    public TextView hintView;

    private CameraController cameraController;
    private ImageView pageView;
    private OcrOverlayView overlay;
    private OcrTextLayerView textLayer;
    private MinimapView minimap;
    /**
     * A one-element array serves as a mutable flag that can be shared; the same array object is
     * handed to the overlay's zoom listener and must stay in use.
     */
    private final boolean[] programmaticZoom = {false};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity scope makes the result and the camera state the same instances the OCR screen
        // uses.
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        state = provider.get(OcrSharedViewModel.class);
        cameraController = provider.get(CameraController.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ocr_review, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageView = view.findViewById(R.id.ocrReviewPage);
        overlay = view.findViewById(R.id.ocrReviewOverlay);
        textLayer = view.findViewById(R.id.ocrReviewTextLayer);
        minimap = view.findViewById(R.id.ocrReviewMinimap);
        Chip zoomChip = view.findViewById(R.id.ocrReviewZoomChip);
        Chip actionsChip = view.findViewById(R.id.ocrReviewActionsChip);

        // The page as recognised: the captured image at its display rotation.
        Bitmap image = cameraController.previewBitmap.getValue();
        Integer rotation = cameraController.rotation.getValue();
        // With no image, or a rotation of 0 or a multiple of 360, the captured bitmap is shown
        // untouched.
        if (image != null && rotation != null && rotation % 360 != 0) {
            image = ScanUtils.INSTANCE.rotateBitmap(image, rotation);
        }
        pageView.setImageBitmap(image);
        minimap.setPage(image);
        minimap.setVisibility(minimapVisible ? View.VISIBLE : View.GONE);

        overlay.setBlockTapListener(this::showBlockMenu);
        overlay.setZoomListener(new ZoomMenuListener(this, programmaticZoom, overlay, textLayer, pageView, overlay, zoomChip, null));
        zoomChip.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(requireContext(), v);
            // Items 1 to 4 read 100% to 400% and are placed by order i-1, so i=3 gives id 3,
            // "300%", in third place. The fit item, id 5, comes last at order 4. The item id is
            // what tells the listener which zoom was picked.
            for (int i = 1; i <= 4; i++) popup.getMenu().add(Menu.NONE, i, i - 1, (i * 100) + "%");
            popup.getMenu().add(Menu.NONE, 5, 4, R.string.ocr_zoom_fit);
            popup.setOnMenuItemClickListener(new ZoomMenuListener(this, overlay, pageView, zoomChip, overlay, textLayer, null));
            popup.show();
        });
        actionsChip.setOnClickListener(new OcrMenuClickListener(this, overlay, textLayer, actionsChip, 1));
        // The page image follows the overlay once it is laid out, and after each layout change.
        overlay.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.post(new UiTaskRunnable(this, pageView, overlay)));

        // The provider is tied to the view's lifecycle and to RESUMED, so the menu is added only
        // while this screen is resumed and removed afterwards.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_ocr_review, menu);
                MaterialToolbar toolbar = requireActivity().findViewById(R.id.toolbar);
                // Posted, so kind 15 runs after this menu callback has returned and the menu has
                // been inflated.
                if (toolbar != null) toolbar.post(new UiTaskRunnable(15, OcrReviewFragment.this, toolbar));
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every item to other handlers; this provider only adds the
                // menu.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        // Each new result value, including the one already held if there is one, redraws the
        // screen.
        state.result.observe(getViewLifecycleOwner(), r -> refresh());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that updateStats no longer writes to the toolbar views of a destroyed view.
        titleView = null;
        subtitleView = null;
        hintView = null;
    }

    /** Redraws the blocks, the minimap and the statistics from the current result. */
    public void refresh() {
        // overlay is not cleared in onDestroyView, so getView() is what tells whether the view
        // still exists.
        if (overlay == null || getView() == null) return;
        OcrResult r = state.result.getValue();
        overlay.setResult(r);
        textLayer.setResult(r);
        minimap.setResult(r);
        updateStats(r);
        // The page image is synced last, after the overlay has the new result.
        syncPageImage(pageView, overlay);
    }

    /** Block count, mean confidence and a hint in the toolbar's info item. */
    public void updateStats(OcrResult r) {
        // A null result counts as 0 blocks and 0 percent, and each info view is skipped while it
        // is not set.
        int blocks = r == null ? 0 : r.blocks.size();
        if (titleView != null) titleView.setText(getString(R.string.ocr_info_title, blocks));
        if (subtitleView != null) subtitleView.setText(getString(R.string.ocr_info_subtitle, meanConfidencePercent(r)));
        if (hintView != null) hintView.setText(R.string.ocr_info_hint);
    }

    public void setMinimapVisible(boolean visible) {
        minimapVisible = visible;
        if (minimap != null) minimap.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The block menu for a tapped block (ReviewActionListener mode 0). */
    public void showBlockMenu(TextBlock block) {
        // The order of the items is the index that setItems passes to ReviewActionListener: 0
        // edit, 1 merge, 2 split, 3 delete, 4 case, 5 language. Reordering the array changes which
        // action runs.
        String[] items = {getString(R.string.ocr_block_edit), getString(R.string.ocr_block_merge), getString(R.string.ocr_block_split),
                getString(R.string.ocr_block_delete), getString(R.string.ocr_block_case), getString(R.string.ocr_block_language)};
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(block.text)
                .setItems(items, new ReviewActionListener(this, block, 0))
                .create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 0));
        dialog.show();
    }

    /** Edits one block's text; the chip puts back the text as first recognised. */
    public void editBlock(TextBlock block) {
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_ocr_edit_block, null);
        TextInputEditText edit = content.findViewById(R.id.ocrBlockText);
        Chip candidate = content.findViewById(R.id.ocrBlockCandidate);
        edit.setText(block.text);
        // The chip appears only when the first-recognised block exists, has text, and differs from
        // the current text.
        TextBlock original = state.originalBlock(block.id);
        if (original != null && original.text != null && !original.text.equals(block.text)) {
            candidate.setText(original.text);
            candidate.setVisibility(View.VISIBLE);
            candidate.setOnClickListener(new ActionClickListener2(5, edit, original));
        }
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(content)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, (d, which) -> {
                    OcrResult res = state.result.getValue();
                    // With no result there is nothing to edit, and the dialog just closes.
                    if (res == null) return;
                    // The checkpoint is taken before the block is changed in place.
                    state.checkpoint();
                    // Leading and trailing spaces are trimmed from the edited text.
                    block.text = String.valueOf(edit.getText()).trim();
                    // The same result object is set again after its block changed, so observers
                    // are told. refresh also runs directly.
                    state.setResult(res);
                    refresh();
                })
                .create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 1));
        dialog.show();
    }

    /** The whole text to select and copy; edited words go back to the blocks in order (UiTaskRunnable kind 13). */
    public void showTextEditor() {
        OcrResult r = state.result.getValue();
        EditText edit = new EditText(requireContext());
        // Blocks are joined with single spaces; with no result, the editor starts empty.
        edit.setText(r == null ? "" : joinedText(r));
        edit.setTextIsSelectable(true);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ocr_text_dialog_title)
                .setView(edit)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, (d, which) -> new UiTaskRunnable(13, this, edit).run())
                .create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 2));
        dialog.show();
    }

    /** Counts, confidence, languages and page size of the result. */
    public void showDetails() {
        OcrResult r = state.result.getValue();
        LinkedHashSet<String> languages = new LinkedHashSet<>();
        // A LinkedHashSet keeps each language once, in first-seen order: blocks eng, deu, eng list
        // as "eng, deu". With no language at all, "-" is shown.
        if (r != null) for (TextBlock b : r.blocks) if (b != null && b.lang != null) languages.add(b.lang);
        // With no result, the counts and the page size are all 0.
        String message = getString(R.string.ocr_details_message, r == null ? 0 : r.blocks.size(), meanConfidencePercent(r),
                languages.isEmpty() ? "-" : String.join(", ", languages),
                r == null ? 0 : r.page.width, r == null ? 0 : r.page.height);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ocr_details_title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 2));
        dialog.show();
    }

    /**
     * Hands the reviewed text to the export screen: the OCR screen's state gets the blocks as
     * edited words and text (useEdited), then the document screen opens.
     */
    public void exportResult() {
        OcrResult r = state.result.getValue();
        ExportSettingsViewModel ocr = new ViewModelProvider(requireActivity()).get(ExportSettingsViewModel.class);
        OcrUiState s = ocr.state.getValue();
        if (r != null && s != null) {
            ArrayList<RecognizedWord> words = new ArrayList<>();
            for (TextBlock b : r.blocks) {
                // Blocks with no text are left out of the words.
                if (b == null || b.text == null || b.text.isEmpty()) continue;
                // box holds x, y, width and height, so a box of 10, 20, 30, 40 becomes the
                // rectangle 10, 20, 40, 60. Confidence is scaled by 100, so 0.87 becomes 87.
                words.add(new RecognizedWord(b.text, new RectF(b.box[0], b.box[1], b.box[0] + b.box[2], b.box[1] + b.box[3]),
                        b.confidence * 100f, b.lang));
            }
            String text;
            try {
                text = TextCorrector.toText(words);
            } catch (RuntimeException e) {
                // The line layout could not be rebuilt: one block after the other.
                text = joinedText(r);
            }
            // All fields of the current state are copied except the last three, which take the
            // rebuilt text, the words and true.
            ocr.state.setValue(new OcrUiState(s.loading, s.hasImage, s.fileName, s.recognizedText, s.blocks, s.durationMs,
                    s.rotation, s.settings, text, words, true));
        }
        // Navigation happens even with no result or no state; the OCR state is then left
        // unchanged.
        Navigation.findNavController(requireView()).navigate(R.id.documentFragment);
    }

    public static int indexOfBlock(OcrResult result, int id) {
        // A linear search by id that skips null entries; it returns -1 when no block has the id.
        for (int i = 0; i < result.blocks.size(); i++) {
            TextBlock b = result.blocks.get(i);
            if (b != null && b.id == id) return i;
        }
        return -1;
    }

    public static int nextBlockId(OcrResult result) {
        // Gives one more than the highest id: ids 3, 7 and 5 give 8. A result with no blocks, or
        // with only ids of 0 or below, gives 1.
        int max = 0;
        for (TextBlock b : result.blocks) if (b != null) max = Math.max(max, b.id);
        return max + 1;
    }

    /** Lays the page image under the overlay's boxes, at the overlay's zoom and offset. */
    public static void syncPageImage(ImageView pageView, OcrOverlayView overlay) {
        if (pageView == null || overlay == null) return;
        Drawable d = pageView.getDrawable();
        int pw = overlay.getPageWidth(), ph = overlay.getPageHeight();
        // Without an image, or before the overlay knows the page size, nothing changes.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || pw <= 0 || ph <= 0) return;
        Matrix m = new Matrix();
        // The drawable is first stretched to the page size, and then the overlay's page matrix is
        // applied on top. A 1000×1500 drawable on a 2000×3000 page is scaled by 2 before the zoom
        // and offset are applied.
        m.setScale(pw / (float) d.getIntrinsicWidth(), ph / (float) d.getIntrinsicHeight());
        m.postConcat(overlay.getPageMatrix());
        // setImageMatrix only takes effect with the MATRIX scale type.
        pageView.setScaleType(ImageView.ScaleType.MATRIX);
        pageView.setImageMatrix(m);
    }

    /** The zoom at which the whole w×h page fits the overlay with the margin on each side. */
    public static float computeFitScale(OcrOverlayView overlay, int w, int h, float margin) {
        // Before layout, or for an empty page, the fit is 1.
        if (overlay == null || w <= 0 || h <= 0 || overlay.getWidth() <= 0 || overlay.getHeight() <= 0) return 1f;
        // For example, overlay 1080×1920, margin 40 and page 1000×2000 give min(1000/1000,
        // 1840/2000) = 0.92.
        float fit = Math.min((overlay.getWidth() - 2 * margin) / w, (overlay.getHeight() - 2 * margin) / h);
        // The fit is divided by the base scale because the result is a zoom relative to it, and it
        // is kept at least MIN_SCALE. With a base of 0.5, the example gives 1.84.
        return Math.max(OcrOverlayView.MIN_SCALE, fit / overlay.getBaseScale());
    }

    private static String joinedText(OcrResult r) {
        List<String> parts = new ArrayList<>();
        // Null and empty blocks are skipped, so no double spaces appear between the parts.
        for (TextBlock b : r.blocks) if (b != null && b.text != null && !b.text.isEmpty()) parts.add(b.text);
        return String.join(" ", parts);
    }

    private static int meanConfidencePercent(OcrResult r) {
        // No result, or no blocks, gives 0.
        if (r == null || r.blocks.isEmpty()) return 0;
        float sum = 0;
        int n = 0;
        for (TextBlock b : r.blocks) {
            if (b == null) continue;
            sum += b.confidence;
            n++;
        }
        // Null blocks count neither in the sum nor in n. Confidences 0.9 and 0.8 average 0.85,
        // shown as 85.
        return n == 0 ? 0 : Math.round(sum / n * 100f);
    }
}
