/*
 * Runs one scan details step per kind and chains repository work to UI work. Kind 0 reads the scan
 * and posts a UiTaskRunnable with it, kind 2 deletes and posts kind 3, and kind 1 is what
 * ScanDetailsLoadTask posts after a cover update. Repository failures are caught, so callers see
 * them only as a null entity or a missing follow-up step.
 */
package app.ui.actions;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.brirovex.makeacopy.data.library.ScanEntity;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import app.callbacks.UiTaskRunnable;
import app.library.repo.LibraryRepo;
import util.FeatureFlags;
import uiutils.ToastUtils;

import de.brirovex.makeacopy.R;

/**
 * Scan details work selected by {@code kind}: 0 loads the scan, 1 reports an updated cover, 2
 * deletes the scan, 3 confirms the deletion and leaves the screen, others show the cover.
 */
public final class ScanDetailsTask implements Runnable {
  public final int kind;
  public final ScanDetailsFragment f;

  public ScanDetailsTask(ScanDetailsFragment f, int kind) {
    this.kind = kind;
    this.f = f;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          ScanEntity entity = null;
          try {
            LibraryRepo repository = f.scansRepository;
            // requireContext throws when detached; the outer catch then leaves entity null.
            f.requireContext();
            String scanId = f.scanId;
            try {
              entity = repository.getScanById(f.requireContext(), scanId);
            } catch (Throwable e) {
              // A failed lookup is logged and also leaves entity null, so the UI step receives
              // null.
              Log.e("ScansRepo", "getScanById failed", e);
            }
          } catch (Throwable e) {
          }
          // The isAdded check keeps requireActivity from throwing after the fragment is gone.
          if (f.isAdded()) {
            f.requireActivity().runOnUiThread(new UiTaskRunnable(6, f, entity));
          }
          return;
        }
      case 1:
        f.onCoverUpdated();
        return;
      case 2:
        {
          try {
            // A failed deletion skips the confirmation step, and the screen stays.
            f.scansRepository.deleteScan(f.requireContext(), f.scanId);
          } catch (Throwable e) {
            return;
          }
          if (f.isAdded()) {
            f.requireActivity().runOnUiThread(new ScanDetailsTask(f, 3));
          }
          return;
        }
      case 3:
        {
          ToastUtils.showResource(f.requireContext(), R.string.scan_deleted, Toast.LENGTH_SHORT);
          f.requireActivity().getOnBackPressedDispatcher().onBackPressed();
          return;
        }
      default:
        {
          View loading = f.loadingView;
          if (loading != null) {
            loading.setVisibility(View.GONE);
          }
          // Prefer the stored cover, otherwise fall back to the exported files.
          ScanEntity scan = f.scan;
          String coverPath;
          // An empty cover path counts as missing, like null; with no scan at all, firstExportPath
          // receives null.
          if (scan != null && scan.coverPath != null && !scan.coverPath.isEmpty()) {
            coverPath = f.scan.coverPath;
          } else {
            ScanEntity current = f.scan;
            coverPath = FeatureFlags.firstExportPath(current != null ? current.exportPathsJson : null);
          }
          f.showImage(coverPath);
          return;
        }
    }
  }
}
