/*
 * Carries one progress update from a worker thread to the export screen's view model, as a
 * percentage and a status line. Only kind 0 does anything; other kinds return at once.
 */
package export;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.export.ExportFragment;

/**
 * Kind 0: shows the progress of a running export on the screen ("page done of total"); run on the
 * main thread (ExportFragment.runOnMainThread).
 */
public final class ExportProgressTask implements Runnable {
  public final ExportFragment fragment;
  public final int done;
  public final int total;
  public final int kind;

  public ExportProgressTask(ExportFragment fragment, int done, int total, int kind) {
    this.fragment = fragment;
    this.done = done;
    this.total = total;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (kind != 0) return;
    // The percentage uses integer division: 3 done of 8 gives 300 / 8 = 37. A total of 0 gives 0
    // instead of dividing by zero.
    fragment.exportViewModel.progressState.setValue(total > 0 ? done * 100 / total : 0);
    fragment.exportViewModel.statusText.setValue(fragment.getString(R.string.export_progress, done, total));
  }
}
