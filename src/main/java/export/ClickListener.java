/*
 * Handles the export screen's clicks by kind, working on the fragment's view models and its
 * navigation. startExport and discardDocument are package-level so other callbacks can share them,
 * and both refuse while the export view model is busy. The 'pending_add_page' flag in the
 * 'export_options' preferences links adding a page to the camera flow: kind 4 sets it before
 * leaving, and discarding clears it.
 */
package export;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.List;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.export.ExportFragment;
import de.brirovex.makeacopy.ui.export.ExportOptionsDialogFragment;
import session.ScanRecord;
import uiutils.ToastUtils;
import util.FeatureFlags;

/**
 * The export screen's buttons, by kind: 0 save the OCR text as TXT, 1 OCR screen, 2 share the
 * last export, 3 remove the selected (or last) page, 4 add a page from the camera, 5 discard the
 * document, 6 save the document (PDF, or JPEG / ZIP of JPEGs), 7 export options.
 */
public final class ClickListener implements View.OnClickListener {
  public final ExportFragment fragment;
  public final int kind;

  public ClickListener(ExportFragment fragment, int kind) {
    this.fragment = fragment;
    this.kind = kind;
  }

  @Override
  public void onClick(View v) {
    ExportFragment f = fragment;
    // Fetched once before the switch, so every kind needs an attached fragment.
    Context ctx = f.requireContext();
    switch (kind) {
      case 0:
        {
          String text = f.exportViewModel.recognizedText.getValue();
          if (text == null || text.isEmpty()) {
            ToastUtils.showResource(ctx, R.string.export_no_text, Toast.LENGTH_SHORT);
            return;
          }
          // Cleared again by writeOcrText, or by ResultCallback kind 1 when no file was chosen.
          f.pendingTextExport = true;
          f.launchTxtCreate();
          return;
        }
      case 1:
        NavHostFragment.findNavController(f).navigate(R.id.ocrFragment);
        return;
      case 2:
        {
          Uri uri = f.exportViewModel.lastExportUri.getValue();
          if (uri == null) {
            ToastUtils.showResource(ctx, R.string.export_share_nothing, Toast.LENGTH_SHORT);
            return;
          }
          // Shares the last exported document under the name resolved for its uri.
          FeatureFlags.share(f, uri, null, FeatureFlags.resolveShareName(ctx, uri));
          return;
        }
      case 3:
        {
          ArrayList<ScanRecord> pages = f.pageListViewModel.currentPages();
          if (pages.isEmpty()) return;
          // An out-of-range selection falls back to the last page: with 3 pages and selectedIndex
          // 5 or -1, index 2 is removed.
          int index = f.selectedIndex >= 0 && f.selectedIndex < pages.size() ? f.selectedIndex : pages.size() - 1;
          pages.remove(index);
          // Indices shift after a removal, so the selection is cleared rather than kept.
          f.selectedIndex = -1;
          // setValue passes the changed list on to observers.
          f.pageListViewModel.pages.setValue(pages);
          if (pages.isEmpty()) {
            // With no page left, the preview is cleared and readiness drops, so nothing stale
            // stays on screen.
            f.exportViewModel.setPreview(null);
            f.exportViewModel.readyState.setValue(false);
          }
          return;
        }
      case 4:
        // The next accepted capture is appended (ExportFragment reads and clears the flag).
        ctx.getSharedPreferences("export_options", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("pending_add_page", true)
            .apply();
        toCamera(f);
        return;
      case 5:
        discardDocument(f);
        return;
      case 6:
        startExport(f);
        return;
      case 7:
        new ExportOptionsDialogFragment().show(f.getChildFragmentManager(), "export_options");
        return;
      default:
        return;
    }
  }

  /**
   * Asks where to save the document: a PDF, or in JPEG format one JPEG for a single page and a ZIP
   * of JPEGs for several. The name is the document's (without extension) or DOC_&lt;time&gt;.
   */
  static void startExport(ExportFragment f) {
    List<ScanRecord> pages = f.pageListViewModel.currentPages();
    if (pages.isEmpty()) {
      ToastUtils.showResource(f.requireContext(), R.string.export_no_pages, Toast.LENGTH_SHORT);
      return;
    }
    if (f.exportViewModel.isBusy()) {
      ToastUtils.showResource(f.requireContext(), R.string.export_busy, Toast.LENGTH_SHORT);
      return;
    }
    // The extension is stripped so the new one can be added: 'scan.pdf' becomes 'scan'. A leading
    // dot, as in '.hidden', is kept because dot must be above 0.
    String base = f.documentName != null ? f.documentName : ExportFragment.createDefaultFileName();
    int dot = base.lastIndexOf('.');
    if (dot > 0) base = base.substring(0, dot);
    // Only the format value 'JPEG' picks images; any other value, including none, gives a PDF.
    if ("JPEG".equals(f.exportViewModel.format.getValue())) {
      // The launchers are given the suggested file name for the save dialog.
      if (pages.size() > 1) f.zipExportLauncher.launch(base + ".zip");
      else f.jpegExportLauncher.launch(base + ".jpg");
    } else {
      f.pdfExportLauncher.launch(base + ".pdf");
    }
  }

  /**
   * Drops the document in progress (pages, preview, source) and returns to the camera. Refused
   * while an export runs.
   */
  static void discardDocument(ExportFragment f) {
    if (f.exportViewModel.isBusy()) {
      ToastUtils.showResource(f.requireContext(), R.string.export_busy, Toast.LENGTH_SHORT);
      return;
    }
    // An empty list replaces the pages, the preview source and scan state are reset, and the
    // selection is cleared.
    f.pageListViewModel.pages.setValue(new ArrayList<>());
    f.previewViewModel.setSourceBitmap(null);
    f.scanViewModel.reset();
    f.selectedIndex = -1;
    f.requireContext()
        .getSharedPreferences("export_options", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("pending_add_page", false)
        .apply();
    toCamera(f);
  }

  private static void toCamera(ExportFragment f) {
    NavController nav = NavHostFragment.findNavController(f);
    // popBackStack returns false when the camera is not on the back stack, and the camera
    // destination is then opened anew.
    if (!nav.popBackStack(R.id.cameraFragment, false)) nav.navigate(R.id.cameraFragment);
  }
}
