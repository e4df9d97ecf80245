/*
 * Tints an AlertDialog's buttons when it is shown, using the dialog and context passed to the
 * constructor rather than the DialogInterface argument.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.scan.ScanUtils;

/** Shared OnShowListener for AlertDialogs. */
public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final int mode;
  public final AlertDialog dialog;
  public final Context context;

  public DialogShowListener(AlertDialog dialog, Context context, int mode) {
    this.dialog = dialog;
    this.context = context;
    this.mode = mode;
  }

  @Override
  public void onShow(DialogInterface di) {
    // Mode 1 lets any tinting exception propagate out of onShow, while every other mode catches it
    // and ignores it.
    if (mode == 1) {
      ScanUtils.tintDialogButtons(dialog, context);
      return;
    }
    try {
      ScanUtils.tintDialogButtons(dialog, context);
    } catch (Throwable ignored) {
      // ignore styling failures
    }
  }
}
