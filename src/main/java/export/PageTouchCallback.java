/*
 * Moves pages in the adapter live while a drag is in progress. The final order is published to
 * pageListViewModel.pages only once, in clearView, and the moved flag skips drags that changed
 * nothing. Every move clears the fragment's selection, since the old position no longer names the
 * same page.
 */
package export;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.brirovex.makeacopy.ui.export.ExportFragment;

/**
 * Drag to reorder the export screen's pages (sideways, after a long press). The new order goes
 * to the page list when the drag ends.
 */
public final class PageTouchCallback extends ItemTouchHelper.Callback {
  public final ExportFragment fragment;
  /**
   * Set by onMove and cleared in clearView; true means the adapter's order differs from what the
   * page list last received.
   */
  private boolean moved;

  public PageTouchCallback(ExportFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
    // Only drag directions are given; swipe flags of 0 mean a swipe never starts, so onSwiped is
    // not reached.
    return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
  }

  @Override
  public boolean onMove(
      @NonNull RecyclerView recyclerView,
      @NonNull RecyclerView.ViewHolder holder,
      @NonNull RecyclerView.ViewHolder target) {
    fragment.pageAdapter.movePage(holder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
    fragment.selectedIndex = -1;
    moved = true;
    return true;
  }

  @Override
  public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
    // no swipe
  }

  @Override
  public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
    super.clearView(recyclerView, holder);
    if (moved) {
      moved = false;
      // This is one update per drag: a drag across several slots calls onMove for each step but
      // reaches the page list once.
      fragment.pageListViewModel.pages.setValue(fragment.pageAdapter.getPages());
    }
  }
}
