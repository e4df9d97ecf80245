/*
 * Builds a dialog of five check boxes bound to boolean preferences, each showing its stored value,
 * and a button that shares logs. Pressing OK hands the boxes and the preferences to
 * OptionsSaveListener, and cancel closes the dialog without saving. Every opening also stores the
 * preferences in a static field, so getOptionsSummary can later list the same keys. collectLogs
 * builds the device, app and process log text that a log report uses.
 */
package de.brirovex.makeacopy.ui.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.MatchRangeFactory;
import app.ui.listeners.ActionClickListener2;
import app.ui.listeners.DialogShowListener;
import app.ui.listeners.OptionsSaveListener;

import de.brirovex.makeacopy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The camera options dialog: five switches kept in the "export_options" preferences (saved by
 * OptionsSaveListener mode 0, which also reports them as the "camera_options" fragment result) and a
 * button that shares the app's logs (ActionClickListener2 case 0).
 */
public class CameraOptionsDialogFragment extends DialogFragment {
  /**
   * The order matters: onCreateDialog binds indexes 0 to 4 to the OCR, cropping, analysis,
   * accessibility and exposure boxes in that order, and getOptionsSummary prints the keys in the
   * same order.
   */
  static final String[] OPTION_KEYS = {
    "skip_ocr", "skip_cropping", "analysis_enabled", "accessibility_mode", "exposure_compensation_enabled"
  };
  // the preferences the options were last shown from, for the log summary
  private static SharedPreferences optionsPrefs;

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Context ctx = requireContext();
    SharedPreferences prefs = MatchRangeFactory.getPreferences(ctx);
    // Set again on every opening and kept after the dialog is gone, so the summary can still be
    // built later.
    optionsPrefs = prefs;
    // Inflated with a null parent because the dialog, not a container, hosts this view.
    View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_camera_options, null);
    CheckBox ocr = check(view, R.id.camera_option_skip_ocr, prefs, OPTION_KEYS[0]);
    CheckBox crop = check(view, R.id.camera_option_skip_cropping, prefs, OPTION_KEYS[1]);
    CheckBox analysis = check(view, R.id.camera_option_analysis, prefs, OPTION_KEYS[2]);
    CheckBox access = check(view, R.id.camera_option_accessibility, prefs, OPTION_KEYS[3]);
    CheckBox exposure = check(view, R.id.camera_option_exposure, prefs, OPTION_KEYS[4]);
    view.findViewById(R.id.camera_options_share_logs)
        .setOnClickListener(new ActionClickListener2(0, this, ctx));
    AlertDialog dialog =
        new MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.camera_options)
            .setView(view)
            .setPositiveButton(
                R.string.btn_ok,
                new OptionsSaveListener(this, ocr, crop, analysis, access, exposure, prefs))
            .setNegativeButton(R.string.btn_cancel, null)
            .create();
    // Attached to the built dialog before it is returned, so the listener runs when the framework
    // first shows it.
    dialog.setOnShowListener(new DialogShowListener(dialog, ctx, 0));
    return dialog;
  }

  private static CheckBox check(View view, int id, SharedPreferences prefs, String key) {
    CheckBox box = view.findViewById(id);
    // A missing key reads as false, so preferences that were never saved show every box unchecked.
    box.setChecked(prefs.getBoolean(key, false));
    return box;
  }

  /** Device and app lines, then this process's log (logcat); throws when the log cannot be read. */
  public static String collectLogs(Context ctx) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        .append(", Android ").append(Build.VERSION.RELEASE)
        .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
    // Stays "?" if the package lookup fails, so the App line is always written.
    String version = "?";
    try {
      version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
      // version stays unknown
    }
    sb.append("App: ").append(ctx.getPackageName()).append(' ').append(version).append("\n\n");
    // -d dumps the buffered log and exits instead of following it, -v time puts a timestamp on
    // each line, and --pid keeps only this process; stderr is merged so logcat's own error text
    // lands in the output too.
    java.lang.Process logcat =
        new ProcessBuilder("logcat", "-d", "-v", "time", "--pid=" + Process.myPid())
            .redirectErrorStream(true)
            .start();
    // Reading to end of stream ends because -d makes logcat exit; an IOException here reaches the
    // caller after the finally block has ended the process.
    try (BufferedReader in =
        new BufferedReader(new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) sb.append(line).append('\n');
    } finally {
      // Ends the child process even when reading fails, so no logcat process is left running.
      logcat.destroy();
    }
    return sb.toString();
  }

  /** The camera options as "key=value" lines, or null when the dialog was never opened. */
  public static String getOptionsSummary() {
    SharedPreferences prefs = optionsPrefs;
    // The null lets callers tell "never opened" apart from "all options off".
    if (prefs == null) return null;
    StringBuilder sb = new StringBuilder("Options:\n");
    for (String key : OPTION_KEYS) {
      // Unset keys print as false, the same way the check boxes show them, for example
      // "skip_ocr=true" or "skip_cropping=false".
      sb.append(key).append('=').append(prefs.getBoolean(key, false)).append('\n');
    }
    return sb.toString();
  }
}
