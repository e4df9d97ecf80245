/*
 * Runs on a worker thread. It picks the target collection, either the given one or one created
 * from newName, and asks the repository to link the scan. It then reads the scan's collections
 * back to confirm the link before posting the toast to the UI thread. The constructor used decides
 * which of newName and collection is set; the other is always null.
 */
package app.tasks;

import android.content.Context;

import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import app.callbacks.UiTaskRunnable;
import app.library.repo.LibraryRepo;

/**
 * "Add to collection" from the scan details (background thread): puts the scan into a chosen
 * collection, or into a new one created under the typed name, then toasts the collection's name
 * (UiTaskRunnable kind 8). The string that the dialog hands on as its path is the scan's id,
 * captured when the dialog was built.
 */
public final class CollectionAssignTask implements Runnable {
  public final ScanDetailsFragment f;
  public final Context ctx;
  public final String scanId;
  /** Name of the collection to create; null when an existing collection was chosen. */
  public final String newName;
  public final CollectionEntity collection;

  /** A new collection named name (the "new collection" prompt). */
  public CollectionAssignTask(ScanDetailsFragment f, Context ctx, String name, String scanId) {
    this.f = f;
    this.ctx = ctx;
    this.newName = name;
    this.scanId = scanId;
    this.collection = null;
  }

  /** An existing collection (a list entry). */
  public CollectionAssignTask(
      ScanDetailsFragment f, Context ctx, String scanId, CollectionEntity collection) {
    this.f = f;
    this.ctx = ctx;
    this.scanId = scanId;
    this.newName = null;
    this.collection = collection;
  }

  @Override
  public void run() {
    // The repository is the fragment's own field, read when the task runs; any failure from here
    // on ends in the catch below.
    LibraryRepo repository = f.collectionsRepository;
    CollectionEntity target = collection;
    try {
      if (target == null) {
        target = repository.createCollection(ctx, newName);
      }
      // Stops quietly when creation returned no collection or the scan id is missing, so nothing
      // is assigned or toasted.
      if (target == null || scanId == null) return;
      repository.assignScanToCollection(ctx, scanId, target.id);
      // The repository refuses some assignments silently (the default collection takes only
      // completed scans), so the toast is shown only when the link is really there.
      boolean assigned = false;
      // Example: with target id c2, a result holding c1 and c2 sets assigned; a result holding
      // only c1 leaves it false, and no toast appears.
      for (Object c : repository.getCollectionsForScan(ctx, scanId)) {
        if (target.id.equals(((CollectionEntity) c).id)) {
          assigned = true;
        }
      }
      // isAdded is checked first because requireActivity throws for a detached fragment.
      if (assigned && f.isAdded()) {
        f.requireActivity().runOnUiThread(new UiTaskRunnable(8, f, target));
      }
    } catch (Throwable ignored) {
      // the fragment went away or the database failed; nothing to report on screen
    }
  }
}
