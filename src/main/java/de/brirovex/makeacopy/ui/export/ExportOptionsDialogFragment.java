package de.brirovex.makeacopy.ui.export;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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
import util.FeatureFlags;

/**
 * The export options dialog. So far it holds the inbox: a folder chosen by the user
 * ("inbox_uri", with a persisted grant; CallbackDispatcher kind 1 stores the pick), its switch
 * ("inbox_enabled") and its reset (ActionClickListener2 kind 1). Settings are in "export_options".
 */
public class ExportOptionsDialogFragment extends DialogFragment {
  public CompoundButton inboxSwitch;
  public TextView inboxFolderText;
  public Button inboxChooseButton;
  public Button inboxResetButton;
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
    inboxSwitch = view.findViewById(R.id.export_inbox_switch);
    inboxFolderText = view.findViewById(R.id.export_inbox_folder);
    inboxChooseButton = view.findViewById(R.id.export_inbox_choose);
    inboxResetButton = view.findViewById(R.id.export_inbox_reset);

    inboxChooseButton.setOnClickListener(v -> inboxFolderLauncher.launch(storedInboxUri()));
    inboxResetButton.setOnClickListener(new ActionClickListener2(1, this, ctx));
    inboxSwitch.setOnCheckedChangeListener(
        (button, checked) -> {
          if (checked && storedInboxUri() == null) {
            // No folder yet: the switch turns on once one is picked.
            button.setChecked(false);
            inboxFolderLauncher.launch(null);
            return;
          }
          MatchRangeFactory.getPreferences(ctx).edit().putBoolean("inbox_enabled", checked).apply();
        });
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

  /** Shows the stored inbox: its folder, whether it is on, and whether there is one to reset. */
  public void refreshInboxViews() {
    Context ctx = getContext();
    if (ctx == null || inboxSwitch == null) return;
    SharedPreferences prefs = MatchRangeFactory.getPreferences(ctx);
    Uri uri = storedInboxUri();
    inboxFolderText.setText(
        uri != null ? FeatureFlags.getDisplayName(ctx, uri) : getString(R.string.export_inbox_none));
    inboxSwitch.setChecked(uri != null && prefs.getBoolean("inbox_enabled", false));
    inboxResetButton.setEnabled(uri != null);
  }

  private Uri storedInboxUri() {
    String stored = MatchRangeFactory.getPreferences(requireContext()).getString("inbox_uri", null);
    return stored != null ? Uri.parse(stored) : null;
  }
}
