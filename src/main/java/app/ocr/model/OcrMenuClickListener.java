package app.ocr.model;

import app.ui.actions.DialogButtonListener;

import app.ui.listeners.PopupMenuItemListener;

import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;
import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrOverlayView;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrTextLayerView;

/**
 * Click listener for the OCR screens: language selection dialog or review actions menu.
 */
public final class OcrMenuClickListener implements View.OnClickListener {
    /**
     * For field 0, overlayView holds the language codes, textLayer the display names, and chip an
     * AutoCompleteTextView. Otherwise they hold the review overlay, the text layer and a Chip.
     */
    public final int field;
    public final Fragment fragment;
    public final Object overlayView;
    public final Object textLayer;
    public final TextView chip;

    public OcrMenuClickListener(Fragment fragment, Object overlayView, Object textLayer, TextView chip, int field) {
        this.field = field;
        this.fragment = fragment;
        this.overlayView = overlayView;
        this.textLayer = textLayer;
        this.chip = chip;
    }


    @Override
    public final void onClick(View v) {
        switch (field) {
            case 0: {
                OCRFragment fragment1 = (OCRFragment) fragment;
                String[] codes = (String[]) overlayView;
                String[] names = (String[]) textLayer;
                AutoCompleteTextView tv = (AutoCompleteTextView) chip;
                // codes and names must be parallel arrays of equal length, since the dialog pairs
                // each name with the checked flag at the same index.
                boolean[] checkedItems = new boolean[codes.length];
                for (int i = 0; i < codes.length; i++) {
                    checkedItems[i] = fragment1.selectedLanguages.contains(codes[i]);
                }
                AlertDialog multi = new AlertDialog.Builder(fragment1.requireContext())
                        .setTitle(R.string.ocr_dictionary_multi_title)
                        .setMultiChoiceItems(
                                names, checkedItems, new LanguageChoiceListener(fragment1, codes, checkedItems))
                        .setPositiveButton(
                                android.R.string.ok, new DialogButtonListener(fragment1, codes, tv, names, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                multi.setOnShowListener(new OcrDialogShowListener(fragment1, multi, 1));
                multi.show();
                return;
            }
            default: {
                OcrReviewFragment fragment2 = (OcrReviewFragment) fragment;
                OcrOverlayView overlay = (OcrOverlayView) overlayView;
                OcrTextLayerView layer = (OcrTextLayerView) textLayer;
                Chip chipMenu = (Chip) chip;

                PopupMenu popup = new PopupMenu(fragment2.requireContext(), v);
                Menu menu = popup.getMenu();
                // Item ids 1 to 6 are what getItemId() reports to PopupMenuItemListener. Changing
                // an id changes which action the item triggers.
                menu.add(0, 1, 0, fragment2.getString(R.string.ocr_review_action_show));
                menu.add(0, 2, 1, fragment2.getString(R.string.ocr_review_action_hide));
                menu.add(0, 3, 2, fragment2.getString(R.string.ocr_review_action_select));
                menu.add(0, 4, 3, fragment2.getString(R.string.ocr_review_action_export));
                menu.add(0, 5, 4, fragment2.getString(R.string.ocr_review_action_details));
                // The label is chosen when the menu opens, so it reflects the minimap state at
                // that moment.
                menu.add(0, 6, 5, fragment2.minimapVisible ? "Hide minimap" : "Show minimap");
                popup.setOnMenuItemClickListener(new PopupMenuItemListener(fragment2, overlay, layer, chipMenu));
                popup.show();
                return;
            }
        }
    }
}
