/*
 * Each kind is one step of a small chain. Kind 1 starts a thread running kind 0, which builds the
 * rows and posts them to the UI thread. Kinds 2 and 3 run on a worker and post back either kind 1
 * to reload, or the matching refusal kind. Every step reaches the screen through f, so each one
 * checks isAdded before touching the activity.
 */
package app.ui.actions;

import android.content.Context;
import android.widget.Toast;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.AppDatabase;
import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.ui.library.CollectionsFragment;

import app.callbacks.UiTaskRunnable;
import uiutils.ToastUtils;

import java.util.ArrayList;

/**
 * Collections screen work by kind. 0 (worker): reads the collections and their scan counts and
 * hands the rows to UiTaskRunnable kind 5. 1 (UI thread): reloads the list, e.g. after a
 * collection was created. 2 / 3 (worker): renames item to name / deletes item if it holds no
 * scans, then reloads; a refusal is reported by kind 4 / 5 (UI thread).
 */
public final class CollectionsRunnable implements Runnable {
  public final int kind;
  public final CollectionsFragment f;
  public final CollectionItem item;
  public final String name;

  public CollectionsRunnable(CollectionsFragment f, int kind) {
    this(f, kind, null, null);
  }

  public CollectionsRunnable(CollectionsFragment f, int kind, CollectionItem item, String name) {
    this.kind = kind;
    this.f = f;
    this.item = item;
    this.name = name;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        {
          ArrayList<CollectionItem> items = new ArrayList<>();
          try {
            Context ctx = f.requireContext().getApplicationContext();
            for (Object o : f.collectionsRepository.getAllCollections(ctx)) {
              CollectionEntity c = (CollectionEntity) o;
              // A count failure zeroes only that row; the rest of the list is still built.
              int count = 0;
              try {
                count = AppDatabase.getInstance(ctx).collectionDao().countItems(c.id);
              } catch (Throwable ignored) {
                // shown as 0 scans
              }
              items.add(new CollectionItem(c.id, c.name, count));
            }
          } catch (Throwable ignored) {
            // detached; the list stays as it is
            return;
          }
          if (f.isAdded()) {
            f.requireActivity().runOnUiThread(new UiTaskRunnable(5, f, items));
          }
          return;
        }
      case 1:
        // Kind 1 runs on the UI thread, so the database reading moves to a new thread as kind 0.
        new Thread(new CollectionsRunnable(f, 0)).start();
        return;
      case 2:
      case 3:
        {
          // done stays false when the call throws, so to the user an exception looks the same as a
          // refusal by the repository.
          boolean done = false;
          try {
            Context ctx = f.requireContext().getApplicationContext();
            done =
                kind == 2
                    ? f.collectionsRepository.renameCollection(ctx, item.id, name)
                    : f.collectionsRepository.deleteCollectionIfEmpty(ctx, item.id);
          } catch (Throwable ignored) {
            // reported as refused
          }
          if (f.isAdded()) {
            // Success posts kind 1 to reload. Failure posts kind + 2, so a refused rename (2)
            // becomes 4 and a refused delete (3) becomes 5, the two toast kinds below.
            f.requireActivity().runOnUiThread(new CollectionsRunnable(f, done ? 1 : kind + 2));
          }
          return;
        }
      default:
        // Any kind other than 0 to 3 lands here; only 4 picks the rename message, and every other
        // value picks the delete one.
        ToastUtils.showResource(
            f.requireContext(),
            kind == 4 ? R.string.collection_rename_refused : R.string.collection_delete_refused,
            Toast.LENGTH_SHORT);
    }
  }
}
