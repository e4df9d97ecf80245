/*
 * Answers several kinds of result for the export screen, with the kind fixed at construction:
 * document-picker results, a fragment result carrying scan ids, and window insets. For the save
 * kinds it checks that a Uri came back, that the fragment is attached and that there are pages. It
 * then marks the export running and hands the pages to ExportCallback on a new thread. The TXT
 * kind writes directly through the fragment. Picked scans are looked up in ScanRegistry and added
 * in the order of their ids.
 */
package export;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentResultListener;

import java.util.ArrayList;
import java.util.List;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.ScanRegistry;
import de.brirovex.makeacopy.ui.export.ExportFragment;
import session.ScanRecord;
import uiutils.ToastUtils;

/**
 * The export screen's results, by kind. 0, 2, 3: the document chosen to save the PDF, JPEG or ZIP
 * into; the export then runs in the background (ExportCallback). 1: the TXT file for the OCR text.
 * 4: completed scans picked elsewhere ("pick_completed_scans", their ids under "scan_ids"), which
 * become pages of the document. 7: the system bars' insets as padding of the screen.
 */
public final class ResultCallback
    implements ActivityResultCallback<Uri>, FragmentResultListener, OnApplyWindowInsetsListener {
  /**
   * This is the key of the ArrayList of scan id strings in the fragment result bundle.
   */
  public static final String KEY_SCAN_IDS = "scan_ids";

  public final ExportFragment fragment;
  public final int kind;

  public ResultCallback(ExportFragment fragment, int kind) {
    this.fragment = fragment;
    this.kind = kind;
  }

  @Override
  public void onActivityResult(Uri uri) {
    ExportFragment f = fragment;
    if (kind == 1) {
      // A cancelled TXT picker clears pendingTextExport; otherwise the view model's recognizedText
      // is written out, whatever its value.
      if (uri == null) f.pendingTextExport = false;
      else f.writeOcrText(uri, f.exportViewModel.recognizedText.getValue());
      return;
    }
    // No document chosen: nothing to do.
    if (uri == null || !f.isAdded()) return;
    // The pages are fetched here on the main thread, and this same list is handed to the worker.
    List<ScanRecord> pages = f.pageListViewModel.currentPages();
    if (pages.isEmpty()) {
      ToastUtils.showResource(f.requireContext(), R.string.export_no_pages, Toast.LENGTH_SHORT);
      return;
    }
    // The worker receives the application context rather than the fragment's own context.
    Context appContext = f.requireContext().getApplicationContext();
    boolean includeOcr = Boolean.TRUE.equals(f.exportViewModel.includeOcr.getValue());
    // Setting RUNNING resets progress and sets busy before the thread starts, so the screen is
    // locked before any progress arrives.
    f.exportViewModel.setExportState(ExportViewModel.STATE_RUNNING);
    f.exportViewModel.statusText.setValue(f.getString(R.string.export_saving));
    new Thread(new ExportCallback(f, appContext, uri, kind, pages, includeOcr)).start();
  }

  @Override
  public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
    ExportFragment f = fragment;
    ArrayList<String> ids = result.getStringArrayList(KEY_SCAN_IDS);
    if (ids == null || ids.isEmpty()) return;
    // Each id is matched against the full registry list; ids without a stored scan are skipped
    // without any message.
    List<ScanRecord> stored = ScanRegistry.getInstance(f.requireContext()).listScans();
    for (String id : ids) {
      for (ScanRecord record : stored) {
        if (record.id.equals(id)) {
          f.pageListViewModel.addPage(record);
          break;
        }
      }
    }
    // readyState is only set to true here, never cleared.
    if (!f.pageListViewModel.currentPages().isEmpty()) f.exportViewModel.readyState.setValue(true);
  }

  @NonNull
  @Override
  public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    // The toolbar above takes the top inset.
    v.setPadding(bars.left, v.getPaddingTop(), bars.right, bars.bottom);
    // Returning the insets unconsumed lets child views receive them too.
    return insets;
  }
}
