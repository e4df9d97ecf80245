/*
 * Opens library destinations from MainActivity's nav graph, with arguments: the collections list,
 * scan details, and the scans of one collection. The screens run against the real library database
 * through LibraryRepo. Test rows are written and read with bg on a separate thread, while the
 * screens are driven on the main thread and polled with pumpUntil. Each test builds ids and names
 * from a new UUID, so lookups by name or id can only match its own rows.
 */
package de.brirovex.makeacopy.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;

import de.brirovex.makeacopy.MainActivity;
import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.CollectionEntity;

import app.callbacks.CallbackDispatcher;
import app.library.repo.LibraryRepo;
import app.ui.actions.CollectionItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.brirovex.makeacopy.data.library.ScanEntity;

/** The library screens, opened from MainActivity's nav graph, on the real library database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryScreensTest {
  private final Context ctx = ApplicationProvider.getApplicationContext();
  /**
   * collections is used only for collection calls and scans only for scan calls.
   */
  private final LibraryRepo collections = new LibraryRepo(17);
  private final LibraryRepo scans = new LibraryRepo(18);

  @Test
  public void newCollectionIsListedWithNoScans() throws Exception {
    CollectionsFragment f = (CollectionsFragment) open(R.id.collectionsFragment, null);
    // Waits until the first load has finished and the loading view is gone before tapping create.
    pumpUntil(() -> f.loadingView.getVisibility() == View.GONE);
    f.requireView().findViewById(R.id.collections_create).performClick();
    // The create button opens a name prompt, which is the latest dialog.
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    String name = "Receipts " + UUID.randomUUID();
    findEditText(prompt.getWindow().getDecorView()).setText(name);
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pumpUntil(() -> item(f, name) != null);
    // The new collection counts 0 scans, and the empty view is hidden because the list now has an
    // entry.
    assertEquals(0, item(f, name).count);
    assertEquals(View.GONE, f.emptyView.getVisibility());
  }

  @Test
  public void addFileRelinksAMissingDocument() throws Exception {
    String id = UUID.randomUUID().toString();
    // This file is never created, so the stored export path points at nothing.
    String gone = Uri.fromFile(new File(ctx.getFilesDir(), "gone.pdf")).toString();
    // Index calls run through bg, off the main thread. The export paths are stored as a JSON array
    // holding one URI string.
    bg(() -> { scans.indexExportedScan(ctx, new ScanEntity(id, "Invoice", 1000L, 2, null, "[\"" + gone + "\"]", "{}")); return null; });
    Bundle args = new Bundle();
    args.putString("scanId", id);
    ScanDetailsFragment f = (ScanDetailsFragment) open(R.id.scanDetailsFragment, args);
    pumpUntil(() -> f.scan != null && f.contentView.getVisibility() == View.VISIBLE);
    assertEquals("Invoice", f.titleView.getText().toString());
    // Because the file is missing, the metadata says it is unavailable, the relink button is shown
    // and open is disabled.
    assertTrue(f.metaView.getText().toString().contains(ctx.getString(R.string.details_file_unavailable)));
    assertEquals(View.VISIBLE, f.relinkButton.getVisibility());
    assertFalse(f.openButton.isEnabled());

    File picked = new File(ctx.getFilesDir(), "found.jpg");
    try (FileOutputStream out = new FileOutputStream(picked)) {
      // The content is never read here; only the picked file's URI is checked.
      out.write(new byte[] {1, 2, 3});
    }
    // The document picker's answer, as the add-file launcher delivers it.
    new CallbackDispatcher(0, f).onActivityResult(Uri.fromFile(picked));
    // The relink is complete once its button is hidden.
    pumpUntil(() -> f.relinkButton.getVisibility() == View.GONE);
    assertTrue(f.openButton.isEnabled());
    assertEquals(Uri.fromFile(picked), f.getFileUri());
    // The stored paths become a one-element JSON array holding the picked URI, read back on a
    // worker thread.
    assertEquals("[\"" + Uri.fromFile(picked) + "\"]", bg(() -> scans.getScanById(ctx, id)).exportPathsJson);
  }

  @Test
  public void exportButtonSavesThePageAsCover() throws Exception {
    String id = UUID.randomUUID().toString();
    // The id in the file name keeps it unique. Its plain path, not a URI, goes into the paths
    // JSON.
    File page = new File(ctx.getFilesDir(), "page-" + id + ".jpg");
    try (FileOutputStream out = new FileOutputStream(page)) {
      Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    bg(() -> { scans.indexExportedScan(ctx, new ScanEntity(id, "Letter", 1000L, 1, null, "[\"" + page + "\"]", "{}")); return null; });
    Bundle args = new Bundle();
    args.putString("scanId", id);
    ScanDetailsFragment f = (ScanDetailsFragment) open(R.id.scanDetailsFragment, args);
    pumpUntil(() -> f.scan != null && f.contentView.getVisibility() == View.VISIBLE);
    f.requireView().findViewById(R.id.details_export).performClick();
    // The cover is expected at files/scans/<id>/cover.jpg. The screen's reloaded record must name
    // it, and the file must be non-empty.
    File cover = new File(ctx.getFilesDir(), "scans/" + id + "/cover.jpg");
    pumpUntil(() -> f.scan != null && cover.getAbsolutePath().equals(f.scan.coverPath));
    assertTrue(cover.length() > 0);
  }

  @Test
  public void selectedScanIsRemovedFromTheCollection() throws Exception {
    String id = UUID.randomUUID().toString();
    // The collection is created, and the scan indexed and assigned, before the screen opens, so
    // its first load shows one scan.
    CollectionEntity c = bg(() -> collections.createCollection(ctx, "Trips " + id));
    bg(() -> {
      scans.indexExportedScan(ctx, new ScanEntity(id, "Ticket", 1000L, 1, null, null, "{}"));
      collections.assignScanToCollection(ctx, id, c.id);
      return null;
    });
    Bundle args = new Bundle();
    args.putString("collectionId", c.id);
    args.putString("collectionName", c.name);
    ScansLibraryFragment f = (ScansLibraryFragment) open(R.id.scanLibraryFragment, args);
    // This also waits for the list to lay out its one child view, since the long click below needs
    // it.
    pumpUntil(() -> f.adapter.getItemCount() == 1 && f.listView.getChildCount() == 1);
    // A long click selects the scan and brings up the remove button.
    f.listView.getChildAt(0).performLongClick();
    pumpUntil(() -> f.removeButton.getVisibility() == View.VISIBLE);
    f.removeButton.performClick();
    pumpUntil(() -> f.adapter.getItemCount() == 0 && f.emptyView.getVisibility() == View.VISIBLE);
    // After removal, the scan belongs to no collection.
    assertTrue(bg(() -> collections.getCollectionsForScan(ctx, id)).isEmpty());
  }

  @Test
  public void addToCollectionJoinsAnExistingAndANewCollection() throws Exception {
    String id = UUID.randomUUID().toString();
    CollectionEntity taxes = bg(() -> collections.createCollection(ctx, "Taxes " + id));
    bg(() -> { scans.indexExportedScan(ctx, new ScanEntity(id, "Receipt", 1000L, 1, null, null, "{}")); return null; });
    Bundle args = new Bundle();
    args.putString("scanId", id);
    ScanDetailsFragment f = (ScanDetailsFragment) open(R.id.scanDetailsFragment, args);
    pumpUntil(() -> f.scan != null && f.contentView.getVisibility() == View.VISIBLE);

    // With null as previous, any dialog that is showing qualifies.
    AlertDialog list = chooseCollection(f, null);
    ListView entries = list.getListView();
    int n = entries.getAdapter().getCount();
    int pick = -1;
    // Finds the existing collection's entry by name; the last entry is the "new collection" item,
    // checked on the next line.
    for (int i = 0; i < n; i++) {
      if (taxes.name.equals(entries.getAdapter().getItem(i))) pick = i;
    }
    assertEquals(ctx.getString(R.string.details_new_collection_entry), entries.getAdapter().getItem(n - 1));
    entries.performItemClick(null, pick, pick);
    pumpUntil(() -> ctx.getString(R.string.details_added_to_collection, taxes.name).equals(ShadowToast.getTextOfLatestToast()));

    String fresh = "Home " + id;
    // Passing the first dialog makes chooseCollection wait for a different one rather than return
    // the old list.
    AlertDialog second = chooseCollection(f, list);
    // The last entry opens the name prompt for a new collection.
    second.getListView().performItemClick(null, second.getListView().getAdapter().getCount() - 1, 0);
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    findEditText(prompt.getWindow().getDecorView()).setText(fresh);
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pumpUntil(() -> ctx.getString(R.string.details_added_to_collection, fresh).equals(ShadowToast.getTextOfLatestToast()));

    java.util.Set<String> names = new java.util.HashSet<>();
    // The entries are cast to CollectionEntity; both the existing name and the new name must be
    // among them.
    for (Object c : bg(() -> collections.getCollectionsForScan(ctx, id))) names.add(((CollectionEntity) c).name);
    assertTrue(names.contains(taxes.name) && names.contains(fresh));
  }

  /** Taps "add to collection" and waits for its list dialog (a newer one than previous). */
  private static AlertDialog chooseCollection(ScanDetailsFragment f, AlertDialog previous) throws Exception {
    f.requireView().findViewById(R.id.details_add_to_collection).performClick();
    // isShowing excludes a dialog that was created but not yet shown.
    pumpUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Builds a new activity and navigates to the destination with args, which may be null. The idle
   * commits the transaction, and the shown fragment is returned for the caller to cast.
   */
  private static Fragment open(int destination, Bundle args) throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavHostFragment host =
        (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    host.getNavController().navigate(destination, args);
    ShadowLooper.idleMainLooper();
    return host.getChildFragmentManager().getPrimaryNavigationFragment();
  }

  /**
   * Searches the adapter's items linearly by name and returns null when none matches, which
   * pumpUntil treats as "not yet".
   */
  private static CollectionItem item(CollectionsFragment f, String name) {
    for (CollectionItem i : f.adapter.items) {
      if (name.equals(i.name)) return i;
    }
    return null;
  }

  /**
   * Searches depth first and returns the first EditText found, or null; the name prompts carry one
   * inside the dialog's view.
   */
  private static EditText findEditText(View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        EditText e = findEditText(g.getChildAt(i));
        if (e != null) return e;
      }
    }
    return null;
  }

  /**
   * Runs the job on a new single thread and blocks until it finishes; a failure surfaces wrapped
   * in ExecutionException.
   */
  private static <T> T bg(Callable<T> job) throws Exception {
    return Executors.newSingleThreadExecutor().submit(job).get();
  }

  private interface Check {
    boolean ok();
  }

  /**
   * Gives the check up to 10 seconds and ends with one more idle. The test fails with "timed out"
   * if the check still does not hold.
   */
  private static void pumpUntil(Check check) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!check.ok() && System.currentTimeMillis() < end) {
      // advances the main looper's clock too, so that layout passes (frame callbacks) run
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
    ShadowLooper.idleMainLooper();
    assertTrue("timed out", check.ok());
  }
}
