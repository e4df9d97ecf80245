/*
 * Saves one of two kinds of settings when a dialog button is clicked: camera options or
 * completed-scan cleanup settings. The mode is fixed by the constructor that built the listener.
 * Mode 0 writes six boolean keys to the given preferences and republishes five of them as a
 * fragment result under camera_options. Mode 1 writes the selected policy code and up to three
 * integer limits, then shows a confirmation toast. Fields that the active mode does not use hold
 * null.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.camera.CameraOptionsDialogFragment;

import uiutils.ToastUtils;

/** Click listener that saves the settings of an options dialog. */
public final class OptionsSaveListener implements DialogInterface.OnClickListener {
  public final int mode; // 0 = camera, 1 = cleanup
  public final Object owner; // fragment or spinner
  public final Object input; // CheckBox ocr or String[] codes
  public final CheckBox skipCrop;
  public final CheckBox analysis;
  public final CheckBox access;
  public final CheckBox exposure;
  public final EditText maxAge;
  public final EditText maxCount;
  public final EditText maxStorage;
  public final android.content.SharedPreferences prefs;
  public final android.content.Context ctx;

  public OptionsSaveListener(
      CameraOptionsDialogFragment f,
      CheckBox ocr,
      CheckBox crop,
      CheckBox analysis,
      CheckBox access,
      CheckBox exposure,
      android.content.SharedPreferences prefs) {
    this.mode = 0;
    this.owner = f;
    this.input = ocr;
    this.skipCrop = crop;
    this.analysis = analysis;
    this.access = access;
    this.exposure = exposure;
    this.prefs = prefs;
    // The chained assignment sets all three cleanup fields to null, and the mode 0 branch of
    // onClick never reads them.
    this.maxAge = this.maxCount = this.maxStorage = null;
    this.ctx = null;
  }

  public OptionsSaveListener(
      Spinner spinner,
      String[] codes,
      android.content.SharedPreferences prefs,
      EditText maxAge,
      EditText maxCount,
      EditText maxStorage,
      android.content.Context ctx) {
    this.mode = 1;
    this.owner = spinner;
    this.input = codes;
    this.skipCrop = this.analysis = this.access = this.exposure = null;
    this.prefs = prefs;
    this.maxAge = maxAge;
    this.maxCount = maxCount;
    this.maxStorage = maxStorage;
    this.ctx = ctx;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (mode == 0) {
      CameraOptionsDialogFragment f = (CameraOptionsDialogFragment) owner;
      CheckBox ocrCb = (CheckBox) input;
      boolean skipOcr = ocrCb.isChecked();
      // A null optional checkbox counts as unchecked, so a dialog without it stores false for that
      // key. The OCR checkbox has no null check and must be present.
      boolean skipCropping = skipCrop != null && skipCrop.isChecked();
      boolean analysisEnabled = analysis != null && analysis.isChecked();
      boolean accessibilityMode = access != null && access.isChecked();
      boolean exposureEnabled = exposure != null && exposure.isChecked();
      // skip_ocr and include_ocr are always written as opposites, so readers of either key see the
      // same choice.
      prefs
          .edit()
          .putBoolean("skip_ocr", skipOcr)
          .putBoolean("include_ocr", !skipOcr)
          .putBoolean("skip_cropping", skipCropping)
          .putBoolean("analysis_enabled", analysisEnabled)
          .putBoolean("accessibility_mode", accessibilityMode)
          .putBoolean("exposure_compensation_enabled", exposureEnabled)
          .apply();
      // Propagate changes immediately via Fragment Result API
      Bundle result = new Bundle();
      result.putBoolean("skip_ocr", skipOcr);
      result.putBoolean("skip_cropping", skipCropping);
      result.putBoolean("analysis_enabled", analysisEnabled);
      result.putBoolean("accessibility_mode", accessibilityMode);
      result.putBoolean("exposure_compensation_enabled", exposureEnabled);
      // include_ocr is left out of the result bundle. Listeners registered for camera_options on
      // the parent fragment manager get the five flags at once, while the apply() write above
      // finishes asynchronously.
      f.getParentFragmentManager().setFragmentResult("camera_options", result);
    } else {
      Spinner spinner = (Spinner) owner;
      String[] codes = (String[]) input;
      // codes must list the policy codes in the same order as the spinner entries, with an entry
      // at the selected position.
      String code = codes[spinner.getSelectedItemPosition()];
      android.content.SharedPreferences.Editor editor = prefs.edit();
      editor.putString("completed_scans_cleanup_policy", code);
      try {
        // Each limit is saved only if its trimmed text parses as an int. Empty or non-numeric
        // text, such as "" or "12a", leaves the stored value unchanged, while "0" or "-5" are
        // stored as given.
        editor.putInt("completed_scans_max_age_days", Integer.parseInt(maxAge.getText().toString().trim()));
      } catch (NumberFormatException ignored) {
      }
      try {
        editor.putInt("completed_scans_max_count", Integer.parseInt(maxCount.getText().toString().trim()));
      } catch (NumberFormatException ignored) {
      }
      try {
        editor.putInt("completed_scans_max_storage_mb", Integer.parseInt(maxStorage.getText().toString().trim()));
      } catch (NumberFormatException ignored) {
      }
      // The policy and every limit that parsed are committed together in one apply().
      editor.apply();
      ToastUtils.showResource(ctx, R.string.settings_cleanup_saved, Toast.LENGTH_SHORT);
    }
  }
}
