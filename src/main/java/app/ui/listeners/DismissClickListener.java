package app.ui.listeners;

import android.content.DialogInterface;

/**
 * Every kind value, unknown ones included, only dismisses the dialog. The clicked button index
 * is ignored.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
  public final int kind;

  public DismissClickListener(int kind) {
    this.kind = kind;
  }

  @Override
  public final void onClick(DialogInterface dialog, int button) {
    switch (kind) {
      case 0 -> {
        dialog.dismiss();
      }
      case 1 -> {
        dialog.dismiss();
      }
      case 2 -> {
        dialog.dismiss();
      }
      case 3 -> {
        dialog.dismiss();
      }
      case 4 -> {
        dialog.dismiss();
      }
      default -> {
        dialog.dismiss();
      }
    }
  }
}
