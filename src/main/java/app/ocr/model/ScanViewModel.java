/*
 * Holds the current document's name and Uri as LiveData that start out null. reset() clears both,
 * using setValue on the main thread and postValue elsewhere, because LiveData's setValue throws
 * off the main thread.
 */
package app.ocr.model;

import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The document source shared by the screens of the activity: its file name and Uri (the export
 * screen loads its first page from them when no preview is set). reset() forgets both, as a new
 * capture starts.
 */
public class ScanViewModel extends ViewModel {
  public final MutableLiveData<String> docName = new MutableLiveData<>();
  public final MutableLiveData<Uri> docUri = new MutableLiveData<>();

  /** Callable from any thread (off the main thread the values clear on its next turn). */
  public void reset() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      docName.setValue(null);
      docUri.setValue(null);
    } else {
      docName.postValue(null);
      docUri.postValue(null);
    }
  }
}
