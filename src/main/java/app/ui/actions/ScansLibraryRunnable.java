/*
 * The three kinds form one reload path. Kind 0, on the UI thread, starts a thread running kind 1.
 * Kind 1 queries the database and posts kind 2 back to the UI thread, which fills the adapter and
 * sets the loading, list and empty views.
 */
package app.ui.actions;

import android.content.Context;
import android.view.View;

import de.brirovex.makeacopy.data.library.AppDatabase;
import de.brirovex.makeacopy.ui.library.ScansLibraryFragment;

import java.util.Collections;
import java.util.List;

/**
 * Scans library work by kind. 0 (UI thread): reloads the list, e.g. after a scan was removed from
 * the collection. 1 (worker): reads the scans of the collection (all scans without one) and posts
 * kind 2. 2 (UI thread): shows them.
 */
public final class ScansLibraryRunnable implements Runnable {
  public final int kind;
  public final ScansLibraryFragment f;
  public final List<?> scans;

  public ScansLibraryRunnable(ScansLibraryFragment f, int kind) {
    this(f, kind, null);
  }

  public ScansLibraryRunnable(ScansLibraryFragment f, int kind, List<?> scans) {
    this.kind = kind;
    this.f = f;
    this.scans = scans;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        new Thread(new ScansLibraryRunnable(f, 1)).start();
        return;
      case 1:
        {
          List<?> rows;
          try {
            Context ctx = f.requireContext().getApplicationContext();
            AppDatabase db = AppDatabase.getInstance(ctx);
            rows =
                f.collectionId != null
                    ? db.scanDao().getAllByCollection(f.collectionId)
                    : db.scanDao().getAll();
          } catch (Throwable e) {
            // A failed query is shown like an empty library: kind 2 gets an empty list, and the
            // empty view appears.
            rows = null;
          }
          if (f.isAdded()) {
            f.requireActivity()
                .runOnUiThread(
                    new ScansLibraryRunnable(f, 2, rows != null ? rows : Collections.emptyList()));
          }
          return;
        }
      default:
        {
          // Without an adapter there is no list to fill, so all views are left as they are.
          if (f.adapter == null) return;
          f.adapter.setItems(scans);
          f.loadingView.setVisibility(View.GONE);
          f.listView.setVisibility(View.VISIBLE);
          f.emptyView.setVisibility(scans.isEmpty() ? View.VISIBLE : View.GONE);
          f.updateSelectionUi();
        }
    }
  }
}
