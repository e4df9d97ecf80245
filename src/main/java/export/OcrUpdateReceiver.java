/*
 * Links the background save in ExportRunnable to the export screen. The worker broadcasts a page
 * id, and this receiver passes it, together with the fragment's page list view model, to
 * ScanUtils.updateSessionAfterOcr.
 */
package export;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.scan.ScanUtils;
import de.brirovex.makeacopy.ui.export.ExportFragment;

/**
 * Receives "OCR data stored for a page" (ACTION_OCR_UPDATED, sent by ExportRunnable with the
 * page id) while the export screen is started, and brings that page of the document up to date
 * (ScanUtils.updateSessionAfterOcr, which also tells the user).
 */
public final class OcrUpdateReceiver extends BroadcastReceiver {
  /**
   * The sender and the registration both use this action string; EXTRA_SCAN_ID carries the page id
   * as a String extra.
   */
  public static final String ACTION_OCR_UPDATED = "de.brirovex.makeacopy.ACTION_OCR_UPDATED";
  public static final String EXTRA_SCAN_ID = "scan_id";

  public final ExportFragment fragment;

  public OcrUpdateReceiver(ExportFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String scanId = intent.getStringExtra(EXTRA_SCAN_ID);
    // Without an id or a page list view model there is nothing to update, so the broadcast is
    // dropped.
    if (scanId == null || fragment.pageListViewModel == null) return;
    ScanUtils.updateSessionAfterOcr(context, fragment.pageListViewModel, scanId);
  }
}
