/*
 * One click listener with two roles chosen by kind. Kind 0 opens a multi-choice language dialog
 * whose checks start from the fragment's selectedLanguages. LanguageChoiceListener updates the
 * shared checkedItems array as the user ticks, and DialogButtonListener gets the codes, names and
 * text view when OK is pressed. Any other kind pops up six review actions under the clicked view,
 * handled by PopupMenuItemListener. The loosely typed fields let both roles share one constructor,
 * so callers must pass types that match kind or the casts in onClick throw.
 */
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
     * For kind 0, overlayView holds the language codes, textLayer the display names, and chip an
     * AutoCompleteTextView. Otherwise they hold the review overlay, the text layer and a Chip.
     */
    public final int kind;
    /**
     * Cast in onClick to OCRFragment for kind 0 and to OcrReviewFragment otherwise.
     */
    public final Fragment fragment;
    public final Object overlayView;
    public final Object textLayer;
    /**
     * Typed as TextView so it can hold either the AutoCompleteTextView or the Chip.
     */
    public final TextView chip;

    public OcrMenuClickListener(Fragment fragment, Object overlayView, Object textLayer, TextView chip, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.overlayView = overlayView;
        this.textLayer = textLayer;
        this.chip = chip;
    }


    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                OCRFragment ocrFragment = (OCRFragment) fragment;
                // codes and names are read by matching index, so the two arrays must be the same
                // length.
                String[] codes = (String[]) overlayView;
                String[] names = (String[]) textLayer;
                AutoCompleteTextView tv = (AutoCompleteTextView) chip;
                // For example, codes {"eng","deu"} with only "deu" selected give {false,true}.
                boolean[] checkedItems = new boolean[codes.length];
                for (int i = 0; i < codes.length; i++) {
                    checkedItems[i] = ocrFragment.selectedLanguages.contains(codes[i]);
                }
                // checkedItems is the same array given to the dialog and to
                // LanguageChoiceListener, so the listener's changes act on the dialog's state.
                AlertDialog multi = new AlertDialog.Builder(ocrFragment.requireContext())
                        .setTitle(R.string.ocr_dictionary_multi_title)
                        .setMultiChoiceItems(
                                names, checkedItems, new LanguageChoiceListener(ocrFragment, codes, checkedItems))
                        .setPositiveButton(
                                android.R.string.ok, new DialogButtonListener(ocrFragment, codes, tv, names, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                // Kind 1 on the show listener only tells this dialog apart; it tints the buttons
                // like every other kind.
                multi.setOnShowListener(new OcrDialogShowListener(ocrFragment, multi, 1));
                multi.show();
                return;
            }
            default: {
                OcrReviewFragment reviewFragment = (OcrReviewFragment) fragment;
                OcrOverlayView overlay = (OcrOverlayView) overlayView;
                OcrTextLayerView layer = (OcrTextLayerView) textLayer;
                Chip chipMenu = (Chip) chip;

                // Anchored to the clicked view, so the menu opens next to whatever view received
                // the click.
                PopupMenu popup = new PopupMenu(reviewFragment.requireContext(), v);
                Menu menu = popup.getMenu();
                // PopupMenuItemListener tells actions apart by these item ids 1 to 6. The fourth
                // argument sets display order.
                menu.add(Menu.NONE, 1, 0, reviewFragment.getString(R.string.ocr_review_action_show));
                menu.add(Menu.NONE, 2, 1, reviewFragment.getString(R.string.ocr_review_action_hide));
                menu.add(Menu.NONE, 3, 2, reviewFragment.getString(R.string.ocr_review_action_select));
                menu.add(Menu.NONE, 4, 3, reviewFragment.getString(R.string.ocr_review_action_export));
                menu.add(Menu.NONE, 5, 4, reviewFragment.getString(R.string.ocr_review_action_details));
                // The label reflects the minimap state at the moment of the click. Unlike the
                // other items it is a literal rather than a string resource.
                menu.add(Menu.NONE, 6, 5, reviewFragment.minimapVisible ? "Hide minimap" : "Show minimap");
                popup.setOnMenuItemClickListener(new PopupMenuItemListener(reviewFragment, overlay, layer, chipMenu));
                popup.show();
                return;
            }
        }
    }
}
