/*
 * Handles ticks in a multi-choice language dialog, mirroring them into the fragment's
 * selectedLanguages list and capping that list at two entries.
 */
package app.ocr.model;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import uiutils.ToastUtils;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;

import java.util.ArrayList;

public final class LanguageChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final OCRFragment fragment;
    public final String[] languages;
    public final boolean[] checked;

    public LanguageChoiceListener(OCRFragment fragment, String[] languages, boolean[] checked) {
        this.fragment = fragment;
        this.languages = languages;
        this.checked = checked;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        OCRFragment fragment = this.fragment;
        ArrayList selected = fragment.selectedLanguages;
        String language = this.languages[which];
        // Unticking removes the language; a language not in the list leaves it unchanged.
        if (!isChecked) {
            selected.remove(language);
        } else if (selected.size() >= 2) {
            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
            // With two languages already chosen, a third tick is undone in both the list view and
            // the checked array, so the dialog and its backing array agree, and a toast explains
            // the limit.
            this.checked[which] = false;
            ToastUtils.showText(fragment.requireContext(), fragment.getString(R.string.toast_max_2_languages), Toast.LENGTH_SHORT);
        } else if (!selected.contains(language)) {
            selected.add(language);
        }
    }
}
