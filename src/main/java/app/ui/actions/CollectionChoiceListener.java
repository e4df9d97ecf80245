/*
 * Handles a tap in a scan's collection picker. Entries below collectionCount assign the scan to
 * that existing collection by starting a CollectionAssignTask on a new thread. The entry at
 * collectionCount opens a second dialog that asks for a name and passes it to DialogButtonListener
 * action 0.
 */
package app.ui.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import app.tasks.CollectionAssignTask;

import java.util.List;

public final class CollectionChoiceListener implements DialogInterface.OnClickListener {
  public final ScanDetailsFragment f;
  public final int collectionCount;
  public final Context appCtx;
  public final String scanId;
  public final List collections;

  public CollectionChoiceListener(
      ScanDetailsFragment f,
      int collectionCount,
      Context appCtx,
      String scanId,
      List collections) {
    this.f = f;
    this.collectionCount = collectionCount;
    this.appCtx = appCtx;
    this.scanId = scanId;
    this.collections = collections;
  }

  /**
   * Example with three collections: which 0 to 2 assign the scan and 3 opens the name prompt. Any
   * other index, including negative button constants, does nothing.
   */
  @Override
  public void onClick(DialogInterface d, int which) {
    // Index collectionCount is the entry just after the collections; choosing it opens a name prompt.
    if (which == collectionCount) {
      // Neue Sammlung erstellen
      EditText input = new EditText(f.requireContext());
      input.setHint(R.string.edittext_hint);
      AlertDialog nameDialog =
          new AlertDialog.Builder(f.requireContext())
              .setTitle(R.string.fragment_title_new_collection)
              .setView(input)
              .setPositiveButton(
                  R.string.assign_label_positive_button,
                  new DialogButtonListener(f, input, appCtx, scanId, 0))
              .setNegativeButton(android.R.string.cancel, null)
              .create();
      // Set before show so it runs when the dialog appears; kind 3 reaches DialogShowListener's
      // default branch.
      nameDialog.setOnShowListener(new DialogShowListener(f, nameDialog, 3));
      nameDialog.show();
    } else if (which >= 0 && which < collectionCount) {
      // The cast requires the list to hold CollectionEntity items in the same order as the dialog
      // entries.
      CollectionEntity chosen = (CollectionEntity) collections.get(which);
      new Thread(new CollectionAssignTask(f, appCtx, scanId, chosen)).start();
    }
  }
}
