/*
 * The work is split across threads. run opens and renders the page on the worker. deliver runs on
 * the UI thread only while the fragment is attached. It either sets the add-page flag or empties
 * the page list, then hands the bitmap to the camera view model and navigates to the document
 * screen.
 */
package app.ui.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;

import de.brirovex.makeacopy.R;
import pages.PageListViewModel;
import app.camera.CameraController;
import uiutils.ToastUtils;

/**
 * Kind 0, off the main thread: renders the picked page of the PDF at 300 dpi and hands it to the
 * export screen as the captured page (appended to the document in progress, or starting a new
 * one, by the options). Log tag as the picker's thumbnail loader.
 */
public final class PdfImportRunnable implements Runnable {
  public final Fragment fragment;
  public final Uri uri;
  public final int pageIndex;
  public final ImportOptions options;
  public final int kind;

  public PdfImportRunnable(Fragment fragment, Uri uri, int pageIndex, ImportOptions options, int kind) {
    this.fragment = fragment;
    this.uri = uri;
    this.pageIndex = pageIndex;
    this.options = options;
    this.kind = kind;
  }

  @Override
  public void run() {
    // Only kind 0 does anything; any other kind returns at once.
    if (kind != 0) return;
    Context context = fragment.getContext();
    // A fragment without a context ends the import with no message.
    if (context == null) return;
    Bitmap page = null;
    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
      if (pfd != null) {
        try (PdfRenderer renderer = new PdfRenderer(pfd)) {
          page = PdfPageRenderer.renderFullPage(renderer, pageIndex);
        }
      }
    } catch (Exception | OutOfMemoryError e) {
      Log.e("PdfImportHelper", "PDF page import error", e);
    }
    // The lambda needs an effectively final copy of page.
    Bitmap imported = page;
    PdfPageRenderer.runOnUiThreadIfAdded(fragment, () -> deliver(imported));
  }

  private void deliver(Bitmap page) {
    if (page == null) {
      ToastUtils.showResource(fragment.requireContext(), R.string.pdf_import_failed, Toast.LENGTH_SHORT);
      return;
    }
    boolean append = options != null && options.appendPage;
    if (append) {
      // Appending stores pending_add_page and leaves the page list as it is.
      fragment.requireContext()
          .getSharedPreferences("export_options", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("pending_add_page", true)
          .apply();
    } else {
      // A new document starts from an empty page list in the activity-wide view model.
      new ViewModelProvider(fragment.requireActivity())
          .get(PageListViewModel.class)
          .pages
          .setValue(new ArrayList<>());
    }
    CameraController preview = new ViewModelProvider(fragment.requireActivity()).get(CameraController.class);
    // Rotation is reset to 0 before the bitmap is set, so the imported page starts unrotated.
    preview.rotation.setValue(0);
    preview.setSourceBitmap(page);
    NavHostFragment.findNavController(fragment).navigate(R.id.documentFragment);
  }
}
