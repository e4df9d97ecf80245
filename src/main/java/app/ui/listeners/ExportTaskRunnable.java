/*
 * Each constructor serves one kind. The first carries the picked URIs and a base name for kind 3,
 * which reads the scan id from the fragment. The second carries an application context and a scan
 * id for the cover export. Both kinds end by running a details task directly on this thread, which
 * either reloads the screen or stores and reports the cover.
 */
package app.ui.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import de.brirovex.makeacopy.data.library.ScanEntity;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import app.ui.actions.ScanDetailsLoadTask;
import app.ui.actions.ScanDetailsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Background file work of the scan details screen, by kind. 3: the document picked with "add file"
 * becomes the scan's exported file (its JSON array of URIs is stored as the scan's export paths;
 * a scan without a title takes the file's base name), then the details are loaded again. 4: the
 * "export" button writes the page on show as the scan's cover image (files/scans/&lt;scanId&gt;/cover.jpg),
 * which ScanDetailsLoadTask kind 0 stores; a failure is reported through its message kind.
 */
public final class ExportTaskRunnable implements Runnable {
  public final int kind;
  public final ScanDetailsFragment fragment;
  public final Context appContext;
  public final String scanId;
  public final String streamUrisJson;
  public final String outBaseName;

  public ExportTaskRunnable(
      ScanDetailsFragment fragment, String streamUrisJson, String outBaseName, int kind) {
    this.kind = kind;
    this.fragment = fragment;
    this.streamUrisJson = streamUrisJson;
    this.outBaseName = outBaseName;
    this.appContext = null;
    this.scanId = null;
  }

  public ExportTaskRunnable(ScanDetailsFragment fragment, Context appContext, String scanId, int kind) {
    this.kind = kind;
    this.fragment = fragment;
    this.appContext = appContext;
    this.scanId = scanId;
    this.streamUrisJson = null;
    this.outBaseName = null;
  }

  @Override
  public void run() {
    switch (kind) {
      case 3:
        {
          try {
            Context ctx = fragment.requireContext().getApplicationContext();
            // The id comes from the fragment here, because the scanId field is null with this
            // constructor.
            String id = fragment.scanId;
            ScanEntity current = fragment.scansRepository.getScanById(ctx, id);
            // A null title keeps the stored one (see indexExportedScan's merge rules).
            String title =
                current == null || current.title == null || current.title.isEmpty()
                    ? outBaseName
                    : null;
            // Example: a stored scan titled Invoice keeps that title, while one with an empty
            // title takes outBaseName. The entry is stored with one page, the current time and the
            // URIs as its export paths.
            fragment.scansRepository.indexExportedScan(
                ctx,
                new ScanEntity(
                    id, title, System.currentTimeMillis(), 1, null, streamUrisJson, null));
          } catch (Throwable ignored) {
            // detached or not stored; the reload below shows what is stored
          }
          // This runs even when storing failed, so the screen always reloads from what the
          // database holds.
          new ScanDetailsTask(fragment, 0).run();
          return;
        }
      default:
        {
          File cover = null;
          try {
            // Keeps the cover under files/scans, since an id holding a slash or starting with a
            // dot would name another directory. A null id throws here and ends in the catch.
            if (scanId.contains("/") || scanId.startsWith(".")) {
              throw new IllegalArgumentException(scanId);
            }
            cover = new File(new File(appContext.getFilesDir(), "scans/" + scanId), "cover.jpg");
            // With a PDF renderer present, the current page is rendered; otherwise the scan's
            // image file is decoded at half size.
            Bitmap page = fragment.renderer != null ? fragment.renderPage(fragment.currentPage) : decode();
            if (page == null) throw new IllegalStateException("no page to export");
            // The result of mkdirs is not checked; a folder that could not be made fails when the
            // stream below opens.
            cover.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(cover)) {
              page.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            new ScanDetailsLoadTask(fragment, cover.getAbsolutePath(), 0).run();
          } catch (Throwable e) {
            if (fragment.isAdded()) {
              // The message names the cover path once it has been built; otherwise it names the
              // scan id, or the text null when the id is null.
              String shown = cover != null ? cover.getAbsolutePath() : String.valueOf(scanId);
              fragment.requireActivity().runOnUiThread(new ScanDetailsLoadTask(fragment, shown, 2));
            }
          }
          return;
        }
    }
  }

  /** The scan's image file, halved on each side like the details preview. */
  private Bitmap decode() throws Exception {
    Uri uri = fragment.getFileUri();
    // With no file Uri there is no page, and the caller turns that into the error message.
    if (uri == null) return null;
    try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 2;
      return in != null ? BitmapFactory.decodeStream(in, null, options) : null;
    }
  }
}
