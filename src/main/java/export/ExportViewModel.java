/*
 * Holds the export screen's LiveData, so it outlives configuration changes; the fragment, its
 * observers and the result callbacks read and write these fields directly. setExportState is the
 * method that keeps busyState equal to "state is RUNNING" and resets progressState for each run.
 * Every setter uses setValue, so it must be called on the main thread.
 */
package export;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * State of the export screen (scoped to the fragment): the chosen format and options, the state
 * of a running export with its progress and status line, readiness, the page preview, the OCR
 * text that a TXT export writes and the last exported document.
 */
public class ExportViewModel extends ViewModel {
  /**
   * These are the values of exportState; RUNNING is the only one that makes busyState true.
   */
  public static final int STATE_IDLE = 0;
  public static final int STATE_RUNNING = 1;
  public static final int STATE_DONE = 2;
  public static final int STATE_FAILED = 3;

  public final MutableLiveData<Boolean> includeOcr = new MutableLiveData<>(false);
  public final MutableLiveData<Boolean> grayscale = new MutableLiveData<>(false);
  /** "PDF" or "JPEG". */
  public final MutableLiveData<String> format = new MutableLiveData<>("PDF");
  /** One of the STATE_ values. */
  public final MutableLiveData<Integer> exportState = new MutableLiveData<>(STATE_IDLE);
  /** True while an export runs. */
  public final MutableLiveData<Boolean> busyState = new MutableLiveData<>(false);
  /** True while the document has pages, so the page actions apply. */
  public final MutableLiveData<Boolean> hasPagesState = new MutableLiveData<>(false);
  public final MutableLiveData<String> statusText = new MutableLiveData<>("");
  /** True when there is a captured page to export. */
  public final MutableLiveData<Boolean> readyState = new MutableLiveData<>(false);
  /** Progress of the running export in percent. */
  public final MutableLiveData<Integer> progressState = new MutableLiveData<>(0);
  public final MutableLiveData<Bitmap> preview = new MutableLiveData<>();
  public final MutableLiveData<String> recognizedText = new MutableLiveData<>();
  public final MutableLiveData<Uri> lastExportUri = new MutableLiveData<>();

  public void setFormat(String value) {
    format.setValue(value);
  }

  public void setPreview(Bitmap bitmap) {
    preview.setValue(bitmap);
  }

  /** The exported document; the export state is published again so that Share follows it. */
  public void setLastExportUri(Uri uri) {
    lastExportUri.setValue(uri);
    // LiveData notifies its observers on every setValue, even with an equal value.
    // ExportStateObserver reads lastExportUri when notified, so the Uri has to be set before this
    // line.
    exportState.setValue(exportState.getValue());
  }

  /** Sets the export state; busy while running, and the progress starts at 0 with each run. */
  public void setExportState(int state) {
    // Progress is reset before the state changes, so observers that react to RUNNING never see the
    // previous run's percentage.
    if (state == STATE_RUNNING) progressState.setValue(0);
    exportState.setValue(state);
    // Any state other than RUNNING, including DONE and FAILED, clears busy.
    busyState.setValue(state == STATE_RUNNING);
  }

  public boolean isBusy() {
    // A value that is null or was never set counts as not busy.
    return Boolean.TRUE.equals(busyState.getValue());
  }
}
