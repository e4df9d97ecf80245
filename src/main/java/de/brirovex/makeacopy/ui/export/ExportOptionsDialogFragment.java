/*
 * Shows and edits the export settings in two ways. The format buttons and the two mode spinners
 * are filled from preferences when the dialog is built, and they are read back and saved only on
 * dismissal, after which a parent ExportFragment applies them. The inbox controls write at once:
 * the switch stores its state immediately, the choose button opens a folder picker whose result
 * goes to CallbackDispatcher, and refreshInboxViews redraws the folder name, switch and reset
 * button from the stored URI. The view fields are public, and the fragment itself is passed to the
 * listener and dispatcher objects.
 */
package de.brirovex.makeacopy.ui.export;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.callbacks.CallbackDispatcher;
import app.core.MatchRangeFactory;
import app.ui.listeners.ActionClickListener2;
import app.ui.listeners.DialogShowListener;
import app.ui.listeners.DismissClickListener;
import de.brirovex.makeacopy.R;
import jpeg.JpegExportOptions;
import util.FeatureFlags;

import java.util.Arrays;

/**
 * The export options dialog: the format ("export_as_jpeg"), the PDF's black-and-white mode
 * ("pdf_bw_mode") and the JPEG mode ("jpeg_mode"), saved when it closes and then applied by the
 * export screen; and the inbox: a folder chosen by the user ("inbox_uri", with a persisted grant;
 * CallbackDispatcher kind 1 stores the pick), its switch ("inbox_enabled") and its reset
 * (ActionClickListener2 kind 1). Settings are in "export_options".
 */
public class ExportOptionsDialogFragment extends DialogFragment {
  /** The pdf_bw_mode values of the PDF list, as ExportFragment and ExportUtils read them; colour sets none. */
  public static final String[] PDF_BW_MODES = {null, "GRAYSCALE", "ROBUST", "CLASSIC", "OCR_ROBUST"};

  /**
   * Null until onCreateDialog runs; onDismiss checks formatGroup and refreshInboxViews checks
   * inboxSwitch to cover that case.
   */
  public RadioGroup formatGroup;
  public Spinner pdfModeSpinner;
  public Spinner jpegModeSpinner;
  public CompoundButton inboxSwitch;
  public TextView inboxFolderText;
  public Button inboxChooseButton;
  public Button inboxResetButton;
  /**
   * Registered in onCreate because AndroidX requires result launchers to be registered before the
   * fragment starts; the Uri passed to launch is offered as the picker's starting folder.
   */
  public ActivityResultLauncher<Uri> inboxFolderLauncher;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inboxFolderLauncher =
        registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), new CallbackDispatcher(1, this));
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Context ctx = requireContext();
    View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_export_options, null, false);
    formatGroup = view.findViewById(R.id.export_format_group);
    pdfModeSpinner = view.findViewById(R.id.export_pdf_bw_mode);
    jpegModeSpinner = view.findViewById(R.id.export_jpeg_mode);
    SharedPreferences prefs = MatchRangeFactory.getPreferences(ctx);
    formatGroup.check(
        prefs.getBoolean("export_as_jpeg", false) ? R.id.export_format_jpeg : R.id.export_format_pdf);
    // A spinner position equals an index in PDF_BW_MODES. An unset key gives null, which indexOf
    // finds at index 0 (colour). A stored value that is not in the list gives -1, which is clamped
    // to 0.
    pdfModeSpinner.setSelection(
        Math.max(0, Arrays.asList(PDF_BW_MODES).indexOf(prefs.getString("pdf_bw_mode", null))));
    // An unset key defaults to "AUTO"; a stored name missing from MODE_NAMES selects position 0.
    jpegModeSpinner.setSelection(
        Math.max(
            0, Arrays.asList(JpegExportOptions.MODE_NAMES).indexOf(prefs.getString("jpeg_mode", "AUTO"))));
    inboxSwitch = view.findViewById(R.id.export_inbox_switch);
    inboxFolderText = view.findViewById(R.id.export_inbox_folder);
    inboxChooseButton = view.findViewById(R.id.export_inbox_choose);
    inboxResetButton = view.findViewById(R.id.export_inbox_reset);

    // Opens the picker at the stored folder, or with no starting folder (null) when none is
    // stored.
    inboxChooseButton.setOnClickListener(v -> inboxFolderLauncher.launch(storedInboxUri()));
    inboxResetButton.setOnClickListener(new ActionClickListener2(1, this, ctx));
    inboxSwitch.setOnCheckedChangeListener(
        (button, checked) -> {
          // Turning the switch on with no stored folder is refused. The setChecked(false) below
          // runs this listener again with checked false, which stores inbox_enabled=false, and
          // then the picker opens.
          if (checked && storedInboxUri() == null) {
            // No folder yet: the switch turns on once one is picked.
            button.setChecked(false);
            inboxFolderLauncher.launch(null);
            return;
          }
          // Saved immediately, unlike the format and modes, which wait for onDismiss.
          MatchRangeFactory.getPreferences(ctx).edit().putBoolean("inbox_enabled", checked).apply();
        });
    // Sets the views from storage; when this changes the switch's state, the listener above runs
    // and stores the same value again.
    refreshInboxViews();

    AlertDialog dialog =
        new MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.export_options_title)
            .setView(view)
            .setPositiveButton(R.string.btn_ok, new DismissClickListener(0))
            .create();
    dialog.setOnShowListener(new DialogShowListener(dialog, ctx, 0));
    return dialog;
  }

  /** Saves the format and the modes, then the export screen applies them. */
  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    Context ctx = getContext();
    // No context, or views never bound, means nothing is saved.
    if (ctx == null || formatGroup == null) return;
    // The spinner position indexes PDF_BW_MODES directly, so the spinner entries must keep that
    // order; position 0 yields null.
    String pdfMode = PDF_BW_MODES[pdfModeSpinner.getSelectedItemPosition()];
    SharedPreferences.Editor editor =
        MatchRangeFactory.getPreferences(ctx)
            .edit()
            .putBoolean("export_as_jpeg", formatGroup.getCheckedRadioButtonId() == R.id.export_format_jpeg)
            .putString("jpeg_mode", JpegExportOptions.MODE_NAMES[jpegModeSpinner.getSelectedItemPosition()]);
    (pdfMode == null ? editor.remove("pdf_bw_mode") : editor.putString("pdf_bw_mode", pdfMode)).apply();
    // Only a parent ExportFragment is told to apply the values; shown under any other parent, the
    // values are only saved.
    if (getParentFragment() instanceof ExportFragment) {
      ((ExportFragment) getParentFragment()).applyExportOptions();
    }
  }

  /** Shows the stored inbox: its folder, whether it is on, and whether there is one to reset. */
  public void refreshInboxViews() {
    Context ctx = getContext();
    // Does nothing before onCreateDialog has bound the views or once the fragment has no context.
    if (ctx == null || inboxSwitch == null) return;
    SharedPreferences prefs = MatchRangeFactory.getPreferences(ctx);
    Uri uri = storedInboxUri();
    inboxFolderText.setText(
        uri != null ? FeatureFlags.getDisplayName(ctx, uri) : getString(R.string.export_inbox_none));
    // The switch shows on only when a folder is stored and the flag is set; inbox_enabled=true
    // with no folder shows off.
    inboxSwitch.setChecked(uri != null && prefs.getBoolean("inbox_enabled", false));
    inboxResetButton.setEnabled(uri != null);
  }

  private Uri storedInboxUri() {
    // Read from preferences on every call rather than cached, so a pick or reset that was just
    // stored is seen at once; requireContext throws if the fragment is detached.
    String stored = MatchRangeFactory.getPreferences(requireContext()).getString("inbox_uri", null);
    return stored != null ? Uri.parse(stored) : null;
  }
}
