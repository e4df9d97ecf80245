/*
 * One Observer class serves three LiveData streams of the export screen; the kind chosen at
 * construction selects which. Values arrive as Object, and each branch checks or casts them
 * itself. It writes straight into the fragment's binding, adapter, selection and view model.
 */
package export;

import android.graphics.Bitmap;

import androidx.lifecycle.Observer;

import java.util.List;

import de.brirovex.makeacopy.ui.export.ExportFragment;
import session.ScanRecord;

/**
 * The export screen's observers, by kind: 0 readiness (the save button, and the filtered preview
 * of the page), 1 export progress (the progress bar), 2 the document's pages (the page strip).
 */
public final class FragmentObserver implements Observer<Object> {
  public final ExportFragment fragment;
  public final int kind;

  public FragmentObserver(ExportFragment fragment, int kind) {
    this.fragment = fragment;
    this.kind = kind;
  }

  @Override
  public void onChanged(Object value) {
    ExportFragment f = fragment;
    switch (kind) {
      case 0:
        {
          // A null value counts as not ready.
          boolean ready = Boolean.TRUE.equals(value);
          f.setSaveButtonEnabled(ready);
          Bitmap preview = f.exportViewModel.preview.getValue();
          // The preview is refreshed only when a bitmap is already there; becoming ready without
          // one leaves the preview alone.
          if (ready && preview != null) f.applyPreviewFilters(preview);
          return;
        }
      case 1:
        // binding is null once the view is gone, and a value that is not an Integer is ignored.
        if (f.binding != null && value instanceof Integer) {
          f.binding.progressBar.setIndeterminate(false);
          f.binding.progressBar.setProgress((Integer) value);
        }
        return;
      case 2:
        {
          @SuppressWarnings("unchecked")
          List<ScanRecord> pages = (List<ScanRecord>) value;
          if (f.pageAdapter != null) f.pageAdapter.setPages(pages);
          // This is read from the adapter after setPages rather than from the list, so a missing
          // adapter means no pages.
          boolean hasPages = f.pageAdapter != null && f.pageAdapter.getItemCount() > 0;
          f.exportViewModel.hasPagesState.setValue(hasPages);
          // A selection that points past the new list is dropped. For example, selectedIndex 3
          // with 3 pages becomes -1, and a null list clears any selection of 0 or more.
          if (f.selectedIndex >= (pages != null ? pages.size() : 0)) f.selectedIndex = -1;
          return;
        }
      default:
        return;
    }
  }
}
