/*
 * Tints an AlertDialog's buttons through ScanUtils once the dialog is shown, using the
 * ScanDetailsFragment's context.
 */
package app.ui.actions;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import app.scan.ScanUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  /**
   * Every kind, including values outside 0 to 2, reaches the same tinting call.
   */
  public final int kind;
  public final ScanDetailsFragment f;
  public final AlertDialog dlg;

  public DialogShowListener(ScanDetailsFragment f, AlertDialog dlg, int kind) {
    this.kind = kind;
    this.f = f;
    this.dlg = dlg;
  }

  // Styling is best effort; failures are ignored.
  @Override
  public final void onShow(DialogInterface di) {
    switch (kind) {
      case 0:
        {
          try {
            // requireContext throws if the fragment is detached, and that is caught like any other
            // styling failure.
            ScanUtils.tintDialogButtons(dlg, f.requireContext());
          } catch (Throwable e) {
          }
          return;
        }
      case 1:
        {
          try {
            ScanUtils.tintDialogButtons(dlg, f.requireContext());
          } catch (Throwable e) {
          }
          return;
        }
      case 2:
        {
          try {
            ScanUtils.tintDialogButtons(dlg, f.requireContext());
          } catch (Throwable e) {
          }
          return;
        }
      default:
        {
          try {
            ScanUtils.tintDialogButtons(dlg, f.requireContext());
          } catch (Throwable e) {
          }
          return;
        }
    }
  }
}
