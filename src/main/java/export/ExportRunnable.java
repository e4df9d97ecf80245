/*
 * Runs on a background thread and persists one page through ScanUtils.persistScan, then reports
 * back through the fragment's runOnMainThread. When the save stores OCR data, it sends a
 * package-scoped broadcast that OcrUpdateReceiver turns into a page update. Any exception is
 * logged and shown to the user as a toast instead, so nothing escapes the thread. The fragment is
 * used only to post to the main thread and for its context and strings.
 */
package export;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import app.scan.ScanUtils;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.export.ExportFragment;
import session.ScanRecord;
import uiutils.ToastUtils;

/**
 * Saves a new page of the document to app storage off the main thread (ScanUtils.persistScan:
 * image, thumbnail, OCR text and words, registry entry). When OCR data was stored with it,
 * ACTION_OCR_UPDATED with the page id tells the export screen (OcrUpdateReceiver).
 */
public final class ExportRunnable implements Runnable {
  private static final String TAG = "ExportRunnable";

  public final ExportFragment fragment;
  public final Context context;
  public final ScanRecord page;
  public final String ocrText;
  public final List<?> ocrWords;
  public final String pageId;

  public ExportRunnable(
      ExportFragment fragment,
      Context context,
      ScanRecord page,
      String ocrText,
      List<?> ocrWords,
      String pageId) {
    this.fragment = fragment;
    this.context = context;
    this.page = page;
    this.ocrText = ocrText;
    this.ocrWords = ocrWords;
    this.pageId = pageId;
  }

  @Override
  public void run() {
    try {
      ScanRecord saved = ScanUtils.persistScan(context, page, ocrText, ocrWords);
      // ocrPath is read from the record that persistScan returns, not from the input page, so the
      // broadcast goes out only when OCR data was really stored.
      if (saved.ocrPath != null) {
        Intent updated = new Intent(OcrUpdateReceiver.ACTION_OCR_UPDATED);
        // The receiver is not exported, so the broadcast names this app.
        updated.setPackage(context.getPackageName());
        // The page id given to the constructor, not the saved record's id, is what the receiver
        // gets.
        updated.putExtra(OcrUpdateReceiver.EXTRA_SCAN_ID, pageId);
        // Sent from the main thread: the screen starts this thread while it creates its view and
        // registers the receiver in onStart, which a direct send from here could come before.
        fragment.runOnMainThread(() -> context.sendBroadcast(updated));
      }
    } catch (Exception e) {
      Log.e(TAG, "Page could not be saved", e);
      // The toast is posted to the main thread because this code runs on the worker thread; the
      // message text comes from the caught exception.
      fragment.runOnMainThread(
          () ->
              ToastUtils.showText(
                  fragment.requireContext(),
                  fragment.getString(R.string.error_export, e.getMessage()),
                  Toast.LENGTH_SHORT));
    }
  }
}
