/*
 * Renders a thumbnail for each page of a PDF in page order and hands each one to the adapter on
 * the UI thread, then posts a final UiTaskRunnable with the progress view and list. The fragment
 * is checked before opening the file and before each page, so detaching stops the work. An
 * IOException is logged, and the final post reaches the UI only when no IOException or early
 * return occurs and the fragment is still added.
 */
package app.ui.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.UiTaskRunnable;

import java.io.IOException;

public final class PdfThumbnailLoader implements Runnable {

  public final Fragment fragment;
  public final Uri uri;
  public final int pageCount;
  public final ThumbnailAdapter adapter;
  public final View progressView;
  public final RecyclerView recyclerView;

  public PdfThumbnailLoader(
      Fragment fragment,
      Uri uri,
      int pageCount,
      ThumbnailAdapter adapter,
      View progressView,
      RecyclerView recyclerView) {
    this.fragment = fragment;
    this.uri = uri;
    this.pageCount = pageCount;
    this.adapter = adapter;
    this.progressView = progressView;
    this.recyclerView = recyclerView;
  }

  @Override
  public final void run() {
    ParcelFileDescriptor pfd = null;
    PdfRenderer renderer = null;
    try {
      Context context = fragment.getContext();
      if (context == null || !fragment.isAdded()) {
        return;
      }
      pfd = context.getContentResolver().openFileDescriptor(uri, "r");
      if (pfd == null) {
        return;
      }
      renderer = new PdfRenderer(pfd);

      // pageCount must not exceed the document's page count, since openPage rejects an index past
      // the end.
      for (int i = 0; i < pageCount; i++) {
        if (!fragment.isAdded()) {
          break;
        }
        Bitmap thumb = PdfPageRenderer.renderThumbnail(renderer, i);
        PdfPageRenderer.runOnUiThreadIfAdded(
            fragment,
            new DispatchRunnable(adapter, i, thumb, 0));
      }

      PdfPageRenderer.runOnUiThreadIfAdded(
          fragment, new UiTaskRunnable(2, progressView, recyclerView));

    } catch (IOException e) {
      Log.e("PdfImportHelper", "PDF thumbnail loading error", e);
    } finally {
      try {
        // The renderer is closed before the descriptor it reads from.
        if (renderer != null) renderer.close();
        if (pfd != null) pfd.close();
      } catch (IOException ignored) {
      }
    }
  }
}
