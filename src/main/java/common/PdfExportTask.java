/*
 * Two repository steps run in order. First the scan is indexed with its completed-scan metadata.
 * Then the default collection is fetched or created, and the scan is filed into it. Any JSON or
 * runtime failure is logged and swallowed, so the caller is never told.
 */
package common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.library.repo.LibraryRepo;
import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanEntity;

/**
 * Adds a saved PDF to the library, off the main thread: a scan with the export's id, name, page
 * count and document Uri (docUriJson, a JSON array), marked as a completed scan and filed in the
 * default collection of completed scans.
 */
public final class PdfExportTask implements Runnable {
  private static final String TAG = "PdfExportTask";

  public final Uri docUri;
  public final Context appContext;
  public final String scanId;
  public final String name;
  public final int numPages;
  public final String docUriJson;

  public PdfExportTask(
      Uri docUri, Context appContext, String scanId, String name, int numPages, String docUriJson) {
    this.docUri = docUri;
    this.appContext = appContext;
    this.scanId = scanId;
    this.name = name;
    this.numPages = numPages;
    this.docUriJson = docUriJson;
  }

  @Override
  public void run() {
    try {
      // Marked as a completed scan, so the library previews the saved document itself.
      JSONObject meta = new JSONObject().put("type", "CompletedScanEntry").put("format", "pdf");
      // A null docUri leaves uri out of the metadata, while docUriJson still carries the document.
      if (docUri != null) meta.put("uri", docUri.toString());
      String sourceMeta = meta.toString();
      new LibraryRepo(18)
          .indexExportedScan(
              appContext,
              new ScanEntity(
                  scanId, name, System.currentTimeMillis(), numPages, null, docUriJson, sourceMeta));
      // Indexing has to come first, because the assignment refers to the scan just stored.
      LibraryRepo collections = new LibraryRepo(17);
      CollectionEntity completed = collections.getOrCreateDefaultCollection(appContext);
      // When there is no default collection, the assignment is skipped and the scan stays indexed
      // but unfiled.
      if (completed != null) collections.assignScanToCollection(appContext, scanId, completed.id);
    } catch (JSONException | RuntimeException e) {
      Log.e(TAG, "Export could not be added to the library", e);
    }
  }
}
