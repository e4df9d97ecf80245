/*
 * Saves the OCR options dialog's choices when its button is pressed: the prep radio group becomes
 * an integer mode and the three checkboxes become booleans, all in the "export_options"
 * preferences. It then shows a toast summarising the saved values and asks the fragment to refresh
 * its status.
 */
package app.ocr.model;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

import util.FeatureFlags;
import uiutils.ToastUtils;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;

public final class OcrOptionsSaveListener implements DialogInterface.OnClickListener {
    public final RadioGroup prepGroup;
    public final CheckBox autoRotateBox;
    public final CheckBox postProcessingBox;
    public final CheckBox layoutAnalysisBox;
    public final OCRFragment fragment;

    public OcrOptionsSaveListener(OCRFragment fragment, RadioGroup prepGroup, CheckBox autoRotateBox, CheckBox postProcessingBox, CheckBox layoutAnalysisBox) {
        this.fragment = fragment;
        this.prepGroup = prepGroup;
        this.autoRotateBox = autoRotateBox;
        this.postProcessingBox = postProcessingBox;
        this.layoutAnalysisBox = layoutAnalysisBox;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        CheckBox autoRotate = this.autoRotateBox;
        CheckBox postProcessing = this.postProcessingBox;
        CheckBox layoutAnalysis = this.layoutAnalysisBox;
        OCRFragment fragment = this.fragment;
        int checkedRadioButtonId = this.prepGroup.getCheckedRadioButtonId();
        // The prep mode defaults to 1. Only the punchy and high-contrast buttons change it, to 0 and
        // 2, so any other id, including -1 for nothing checked, keeps 1.
        int prepMode = 1;
        if (checkedRadioButtonId == R.id.rbPsmSparse) {
            prepMode = 0;
        } else if (checkedRadioButtonId != R.id.rbPsmSingle && checkedRadioButtonId == R.id.rbPsmAuto) {
            prepMode = 2;
        }
        try {
            // The mode and the flags are written in two separate edits, each with its own catch,
            // so a failure writing one does not stop the other; apply queues the write
            // asynchronously.
            fragment.requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE).edit().putInt("ocr_prep_mode", prepMode).apply();
        } catch (Throwable ignored) {
        }
        try {
            fragment.requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE).edit().putBoolean("ocr_auto_rotate_apply_export", autoRotate.isChecked()).putBoolean("ocr_post_processing", postProcessing.isChecked()).putBoolean("layout_analysis", layoutAnalysis.isChecked()).apply();
        } catch (Throwable ignored) {
        }
        // prepMode indexes the labels punchy, balanced and high contrast, so it must stay within 0
        // to 2; the chosen label fills the ocr_prep_selected format string.
        String mode = fragment.getString(R.string.ocr_prep_selected, new CharSequence[]{fragment.getString(R.string.ocr_prep_punchy), fragment.getString(R.string.ocr_prep_balanced), fragment.getString(R.string.ocr_prep_high_contrast)}[prepMode]);
        String rotateLabel = fragment.getString(R.string.ocr_auto_rotate_apply_export);
        String rotateStatus = autoRotate.isChecked() ? "[ON]" : "[OFF]";
        String postProcLabel = fragment.getString(R.string.ocr_post_processing);
        String postProcStatus = postProcessing.isChecked() ? "[ON]" : "[OFF]";

        // The toast has one line per setting, for example the prep line followed by "label: [ON]"
        // for auto-rotate and "label: [OFF]" for post-processing.
        StringBuilder status = new StringBuilder(mode);
        status.append("\n").append(rotateLabel).append(": ").append(rotateStatus);
        status.append("\n").append(postProcLabel).append(": ").append(postProcStatus);
        // The layout analysis line appears only when the feature is available, though its checkbox
        // value is saved either way.
        if (FeatureFlags.isLayoutAnalysisAvailable()) {
            String layoutLabel = fragment.getString(R.string.ocr_layout_analysis);
            String layoutStatus = layoutAnalysis.isChecked() ? "[ON]" : "[OFF]";
            status.append("\n").append(layoutLabel).append(": ").append(layoutStatus);
        }
        ToastUtils.showText(fragment.requireContext(), status.toString(), Toast.LENGTH_SHORT);
        // The fragment's status is refreshed only after both saves and the toast.
        fragment.refreshStatus();
    }
}
