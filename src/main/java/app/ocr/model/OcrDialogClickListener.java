/*
 * Acts on the OCR options menu choice by its index: 0 opens the traineddata file picker, 1 lists
 * detected add-on packages, 2 confirms deleting the current imported pack, 3 opens the settings
 * dialog seeded from saved preferences, and 4 shows the about text. Each dialog gets an
 * OcrDialogShowListener to tint its buttons on show, and its buttons pass the fragment on to
 * OptionClickListener or OcrOptionsSaveListener. The languages and importedPack values are fixed
 * at construction and only the delete choice reads them. Any index above 4 does nothing.
 */
package app.ocr.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;
import de.brirovex.makeacopy.utils.ocr.OcrModelManager;

import dialogs.OptionClickListener;

import util.FeatureFlags;

import uiutils.ToastUtils;

import java.util.List;

/**
 * Handles the choices of the OCR options menu dialog.
 */
public final class OcrDialogClickListener implements DialogInterface.OnClickListener {

    public final OCRFragment fragment;
    /**
     * The language value of the current pack. It is only read by choice 2, where null means
     * nothing is selected.
     */
    public final String languages;
    /**
     * Only true allows choice 2 to open the delete confirmation.
     */
    public final boolean importedPack;

    public OcrDialogClickListener(OCRFragment fragment, String languages, boolean importedPack) {
        this.fragment = fragment;
        this.languages = languages;
        this.importedPack = importedPack;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // Only launches the picker. The chosen file is handled by whatever callback was
            // registered with modelImportLauncher.
            fragment.modelImportLauncher.launch(OcrModelManager.createOpenTraineddataIntent());
                    return;
        }
        if (which == 1) {
            // Verify add-ons exist before opening the picker
            List<String> detected =
                    OcrModelManager.discoverAddonPackages(fragment.requireContext());
            // A null list and an empty list are treated the same. Both show a toast and no picker
            // opens.
            if (detected == null || detected.isEmpty()) {
                ToastUtils.showText(
                                fragment.requireContext(),
                                fragment.getString(R.string.ocr_dictionary_none_available),
                                Toast.LENGTH_SHORT);
                        return;
            }

            // Show a list dialog with the add-on package names
            CharSequence[] items = detected.toArray(new CharSequence[0]);
            // OptionClickListener kind 6 gets the detected list so it can map the tapped row index
            // back to a package name.
            AlertDialog pick =
                    new AlertDialog.Builder(fragment.requireContext())
                            .setTitle(R.string.ocr_dictionary_addon_title)
                            .setItems(items, new OptionClickListener(6, fragment, detected))
                            .setNegativeButton(R.string.btn_cancel, null)
                            .create();
            // The kind value 5 only tells this dialog apart from the others; the styling itself is
            // the same for every kind.
            pick.setOnShowListener(new OcrDialogShowListener(fragment, pick, 5));
            pick.show();
                    return;
        }
        if (which == 2) {
            // The delete dialog needs a language, and only an imported pack can be deleted
            if (languages == null) {
                ToastUtils.showText(
                                fragment.requireContext(),
                                fragment.getString(R.string.ocr_no_dictionary),
                                Toast.LENGTH_SHORT);
                        return;
            }
            // Checked after the language test, so with no language at all the "no dictionary"
            // toast wins even for a non-imported pack.
            if (!importedPack) {
                ToastUtils.showText(
                                fragment.requireContext(),
                                fragment.getString(R.string.ocr_dictionary_not_ready),
                                Toast.LENGTH_SHORT);
                        return;
            }
            // The delete button passes languages to OptionClickListener kind 5. Nothing is removed
            // until the user confirms.
            AlertDialog confirm =
                    new AlertDialog.Builder(fragment.requireContext())
                            .setTitle(R.string.ocr_dictionary_pack_confirm_title)
                            .setMessage(
                                    fragment.getString(
                                            R.string.ocr_dictionary_pack_confirm_message,
                                            fragment.getLanguageDisplayName(languages)))
                            .setPositiveButton(
                                    R.string.btn_delete, new OptionClickListener(5, fragment, languages))
                            .setNegativeButton(R.string.btn_cancel, null)
                            .create();
            confirm.setOnShowListener(new OcrDialogShowListener(fragment, confirm, 2));
            confirm.show();
                    return;
        }
        if (which == 3) {
            // OCR settings dialog (preprocessing mode and options)
            View content =
                            LayoutInflater.from(fragment.requireContext())
                                    .inflate(R.layout.dialog_ocr_settings, null);
            // Only the group is handed to the save listener later; the three buttons are used just
            // to set the starting check.
            RadioGroup prepGroup = content.findViewById(R.id.rgPsm);
            RadioButton punchyButton = content.findViewById(R.id.rbPsmSparse);
            RadioButton balancedButton = content.findViewById(R.id.rbPsmSingle);
            RadioButton highContrastButton = content.findViewById(R.id.rbPsmAuto);
            CheckBox autoRotateBox = content.findViewById(R.id.cbDictionary);
            CheckBox postProcessingBox = content.findViewById(R.id.cbPreserveSpace);
            CheckBox layoutAnalysisBox = content.findViewById(R.id.cbLayoutAnalysis);

            // Init from preferences
            boolean layoutAnalysisSupported = FeatureFlags.isLayoutAnalysisAvailable();
            // When layout analysis is unsupported the box is hidden rather than disabled.
            layoutAnalysisBox.setVisibility(layoutAnalysisSupported ? View.VISIBLE : View.GONE);

            int prepMode = fragment.getPrepMode();
            // Out-of-range modes are clamped to 0 to 2. For example, 5 shows high contrast and -1
            // shows punchy.
            prepMode = Math.max(0, Math.min(2, prepMode));
            if (prepMode == 0) punchyButton.setChecked(true);
            else if (prepMode == 1) balancedButton.setChecked(true);
            else highContrastButton.setChecked(true);

            // These defaults equal the preference defaults, so a failed read below leaves the same
            // values a fresh install would show.
            boolean autoRotate = false, postProcessing = true, layoutAnalysis = false;
            // Any Throwable while reading preferences is swallowed, and the dialog opens with the
            // defaults above.
            try {
                SharedPreferences sp =
                        fragment.requireContext()
                                .getSharedPreferences("export_options", Context.MODE_PRIVATE);
                autoRotate = sp.getBoolean("ocr_auto_rotate_apply_export", false);
                postProcessing = sp.getBoolean("ocr_post_processing", true);
                layoutAnalysis = sp.getBoolean("layout_analysis", false);
            } catch (Throwable ignore) {
            }
            autoRotateBox.setChecked(autoRotate);
            postProcessingBox.setChecked(postProcessing);
            // Shown checked only when it is both saved and supported. For example, a saved true on
            // a device without support stays unchecked, and hidden.
            layoutAnalysisBox.setChecked(layoutAnalysis && layoutAnalysisSupported);

            // OK hands the live views to OcrOptionsSaveListener, which reads their state only when
            // pressed; Cancel saves nothing.
            AlertDialog settingsDialog =
                    new AlertDialog.Builder(fragment.requireContext())
                            .setTitle(R.string.ocr_psm_dialog_title)
                            .setView(content)
                            .setNegativeButton(R.string.btn_cancel, null)
                            .setPositiveButton(
                                    R.string.btn_ok,
                                    new OcrOptionsSaveListener(fragment, prepGroup, autoRotateBox, postProcessingBox, layoutAnalysisBox))
                            .create();
            settingsDialog.setOnShowListener(new OcrDialogShowListener(fragment, settingsDialog, 4));
            settingsDialog.show();
        } else if (which == 4) {
            // About dialog with an optional extra section
            String aboutBody = fragment.getString(R.string.about_body);
            String aboutSection = null;
            // A missing resource or any other Throwable leaves aboutSection null, so the dialog
            // falls back to the body alone.
            try {
                aboutSection = fragment.getString(R.string.about_third_party_section);
            } catch (Throwable ignore) {
            }
            // For example, body "A" and section "B" give "A", a blank line, then "B". A null or
            // empty section gives just "A".
            String message =
                    aboutSection != null && !aboutSection.isEmpty()
                            ? aboutBody + "\n\n" + aboutSection
                            : aboutBody;

            AlertDialog about =
                    new AlertDialog.Builder(fragment.requireContext())
                            .setTitle(R.string.about_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.btn_ok, null)
                            .create();
            about.setOnShowListener(new OcrDialogShowListener(fragment, about, 3));
            about.show();
        }
    }
}
