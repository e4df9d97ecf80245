/*
 * Keeps the fragment's selectedIndex and the adapter's highlighted page in step when a page is
 * tapped.
 */
package export;

import de.brirovex.makeacopy.ui.export.ExportFragment;

/** Taps on the export screen's page strip: the tapped page becomes the selected one. */
public final class PageAdapterListener {
  public final ExportFragment fragment;

  public PageAdapterListener(ExportFragment fragment) {
    this.fragment = fragment;
  }

  public void onPageClicked(int position) {
    fragment.selectedIndex = position;
    // selectedIndex is updated even when there is no adapter.
    if (fragment.pageAdapter != null) fragment.pageAdapter.setSelected(position);
  }
}
