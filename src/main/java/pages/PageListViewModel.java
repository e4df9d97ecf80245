/*
 * Keeps the page list in one LiveData. Every change publishes a fresh copy built from
 * currentPages, so the list an observer holds is never changed in place.
 */
package pages;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import session.ScanRecord;

/**
 * The pages of the document in progress, shared by the screens of the activity (the session's
 * page list). Values are always new lists, so observers see every change.
 */
public class PageListViewModel extends ViewModel {
  public final MutableLiveData<List<ScanRecord>> pages = new MutableLiveData<>();

  /**
   * Appends the page unless one with the same id is already listed. A null page appends nothing
   * but still publishes the current (possibly empty) list, so the screens show their empty state.
   */
  public void addPage(ScanRecord page) {
    ArrayList<ScanRecord> list = currentPages();
    if (page != null) {
      for (ScanRecord p : list) {
        // Only a non-null id is compared, so pages without an id are never treated as duplicates.
        if (p != null && page.id != null && page.id.equals(p.id)) {
          // Even for a duplicate, a new copy of the unchanged list is published.
          pages.setValue(list);
          return;
        }
      }
      list.add(page);
    }
    // setValue must be called on the main thread, as LiveData requires.
    pages.setValue(list);
  }

  /** A copy of the current pages; empty when none were set yet. */
  public ArrayList<ScanRecord> currentPages() {
    List<ScanRecord> list = pages.getValue();
    // The copy lets callers change the list without touching the one that observers hold.
    return new ArrayList<>(list != null ? list : Collections.<ScanRecord>emptyList());
  }
}
