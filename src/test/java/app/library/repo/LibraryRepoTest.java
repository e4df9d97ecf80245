/*
 * Drives LibraryRepo against Robolectric's app database through blocking background calls. It
 * checks how collections are created, renamed and deleted, how scans are indexed and merged, and
 * what deleteScan cleans up. Each test uses random UUIDs in its names and ids, so tests that share
 * the database never collide on a name.
 */
package app.library.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The library jobs through LibraryRepo on the real database file (run off the main thread, as the app does). */
@RunWith(RobolectricTestRunner.class)
public class LibraryRepoTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Two repos built with different numbers are used: this one for collection calls, and the next
     * one for scan calls.
     */
    private final LibraryRepo collections = new LibraryRepo(17);
    private final LibraryRepo scans = new LibraryRepo(18);

    /**
     * Runs the job on a new thread and waits for it. A failure in the job comes back wrapped in
     * ExecutionException, which fails the test.
     */
    private static <T> T bg(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        return task.get();
    }

    /**
     * Indexes a scan titled "Scan", created at 1000, with 2 pages and the given metadata, and
     * returns its random id.
     */
    private String newScan(String meta) throws Exception {
        String id = UUID.randomUUID().toString();
        bg(() -> { scans.indexExportedScan(ctx, new ScanEntity(id, "Scan", 1000L, 2, null, null, meta)); return null; });
        return id;
    }

    private List<String> names(List<?> list) {
        List<String> out = new ArrayList<>();
        // The repo returns an untyped list, so each element is cast to read its name.
        for (Object o : list) out.add(((CollectionEntity) o).name);
        return out;
    }

    @Test
    public void defaultCollectionIsCreatedOnceAndTakesOnlyCompletedScans() throws Exception {
        CollectionEntity def = bg(() -> collections.getOrCreateDefaultCollection(ctx));
        assertEquals(ctx.getString(R.string.collection_default), def.name);
        // A second call returns the same row instead of creating another.
        assertEquals(def.id, bg(() -> collections.getOrCreateDefaultCollection(ctx)).id);
        // a new collection under the default name (any case) is the default one
        assertEquals(def.id, bg(() -> collections.createCollection(ctx, def.name.toUpperCase())).id);
        // The metadata "{}" marks a draft, and a type of CompletedScanEntry marks a finished scan.
        String draft = newScan("{}");
        String done = newScan("{\"type\":\"CompletedScanEntry\"}");
        bg(() -> { collections.assignScanToCollection(ctx, draft, def.id); collections.assignScanToCollection(ctx, done, def.id); return null; });
        // The draft was assigned but is not listed, so the default collection rejected it.
        assertTrue(bg(() -> collections.getCollectionsForScan(ctx, draft)).isEmpty());
        assertEquals(List.of(def.name), names(bg(() -> collections.getCollectionsForScan(ctx, done))));
        // The default collection now holds a scan, so it is not deleted.
        assertFalse(bg(() -> collections.deleteCollectionIfEmpty(ctx, def.id)));
    }

    @Test
    public void createRenameListAndDeleteCollection() throws Exception {
        String name = "Receipts " + UUID.randomUUID();
        // Spaces around the name are trimmed before it is stored.
        CollectionEntity c = bg(() -> collections.createCollection(ctx, "  " + name + " "));
        assertEquals(name, c.name);
        assertTrue(names(bg(() -> collections.getAllCollections(ctx))).contains(name));
        assertTrue(bg(() -> collections.renameCollection(ctx, c.id, "Bills " + name)));
        // harmless mistakes: an empty name or the default name leave the collection as it is
        assertFalse(bg(() -> collections.renameCollection(ctx, c.id, "   ")));
        assertFalse(bg(() -> collections.renameCollection(ctx, c.id, ctx.getString(R.string.collection_default))));
        // A blank name creates nothing and returns null.
        assertNull(bg(() -> collections.createCollection(ctx, " ")));
        List<String> all = names(bg(() -> collections.getAllCollections(ctx)));
        assertTrue(all.contains("Bills " + name));
        assertFalse(all.contains(name));
        // The collection holds no scans, so the delete succeeds.
        assertTrue(bg(() -> collections.deleteCollectionIfEmpty(ctx, c.id)));
        assertFalse(names(bg(() -> collections.getAllCollections(ctx))).contains("Bills " + name));
    }

    @Test
    public void collectionWithScansIsNotDeleted() throws Exception {
        CollectionEntity c = bg(() -> collections.createCollection(ctx, "Kept " + UUID.randomUUID()));
        // Even a scan with null metadata forms a link that blocks deletion.
        String scan = newScan(null);
        bg(() -> { collections.assignScanToCollection(ctx, scan, c.id); return null; });
        assertFalse(bg(() -> collections.deleteCollectionIfEmpty(ctx, c.id)));
        assertTrue(names(bg(() -> collections.getAllCollections(ctx))).contains(c.name));
    }

    @Test
    public void assignListAndRemoveScanCollections() throws Exception {
        CollectionEntity a = bg(() -> collections.createCollection(ctx, "A " + UUID.randomUUID()));
        CollectionEntity b = bg(() -> collections.createCollection(ctx, "B " + UUID.randomUUID()));
        String scan = newScan(null);
        // Scan b is assigned before a, and a is assigned twice, to show both the ordering and the
        // de-duplication.
        bg(() -> { collections.assignScanToCollection(ctx, scan, b.id); collections.assignScanToCollection(ctx, scan, a.id);
            collections.assignScanToCollection(ctx, scan, a.id); return null; });
        // in collection order (sortOrder), each once
        assertEquals(List.of(a.name, b.name), names(bg(() -> collections.getCollectionsForScan(ctx, scan))));
        // Removing a leaves the link to b untouched.
        bg(() -> { collections.removeScanFromCollection(ctx, scan, a.id); return null; });
        assertEquals(List.of(b.name), names(bg(() -> collections.getCollectionsForScan(ctx, scan))));
    }

    @Test
    public void indexReadAndUpdateScan() throws Exception {
        String id = newScan("{}");
        ScanEntity s = bg(() -> scans.getScanById(ctx, id));
        assertEquals("Scan", s.title);
        assertEquals(2, s.pageCount);
        // indexing again merges: a null title keeps the stored one, new export paths are taken
        bg(() -> { scans.indexExportedScan(ctx, new ScanEntity(id, null, 5L, 3, null, "[\"/x.pdf\"]", null)); return null; });
        bg(() -> { scans.updateTitle(ctx, id, "Invoice"); scans.updateCoverPath(ctx, id, "/c.jpg"); return null; });
        s = bg(() -> scans.getScanById(ctx, id));
        assertEquals("Invoice", s.title);
        assertEquals(3, s.pageCount);
        // The original creation time of 1000 survives re-indexing.
        assertEquals(1000L, s.createdAt);
        assertEquals("[\"/x.pdf\"]", s.exportPathsJson);
        assertEquals("/c.jpg", s.coverPath);
        bg(() -> { scans.updateExportPathsJson(ctx, id, "[\"/y.txt\"]"); return null; });
        assertEquals("[\"/y.txt\"]", bg(() -> scans.getScanById(ctx, id)).exportPathsJson);
        // An unknown id gives null rather than throwing.
        assertNull(bg(() -> scans.getScanById(ctx, "no-such-scan")));
    }

    @Test
    public void deleteScanRemovesRowFilesAndLinks() throws Exception {
        String id = UUID.randomUUID().toString();
        // Places the page's working folder under files/scans/<id>, where deleteScan is expected to
        // remove it.
        File work = new File(ctx.getFilesDir(), "scans/" + id);
        assertTrue(work.mkdirs());
        File page = new File(work, "page.jpg");
        File pdf = new File(ctx.getFilesDir(), id + ".pdf");
        File cover = new File(ctx.getFilesDir(), id + ".jpg");
        for (File f : new File[] {page, pdf, cover}) assertTrue(f.createNewFile());
        String paths = "[\"file://" + pdf.getPath() + "\"]";
        bg(() -> { scans.indexExportedScan(ctx, new ScanEntity(id, "T", 1L, 1, cover.getPath(), paths, null)); return null; });
        CollectionEntity c = bg(() -> collections.createCollection(ctx, "D " + id));
        // The scan is linked first, so the test also shows that deleteScan removes its collection
        // links.
        bg(() -> { collections.assignScanToCollection(ctx, id, c.id); scans.deleteScan(ctx, id); return null; });
        assertNull(bg(() -> scans.getScanById(ctx, id)));
        // The working folder, the exported PDF and the cover are all gone.
        assertFalse(work.exists() || pdf.exists() || cover.exists());
        assertTrue(bg(() -> collections.getCollectionsForScan(ctx, id)).isEmpty());
        // With its only scan deleted, the collection is empty and can be removed.
        assertTrue(bg(() -> collections.deleteCollectionIfEmpty(ctx, c.id)));
    }
}
