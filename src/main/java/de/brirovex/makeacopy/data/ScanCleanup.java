/*
 * clear checks the id and then deletes files/scans/<id> with everything under it, depth first.
 */
package de.brirovex.makeacopy.data;

import android.content.Context;

import java.io.File;

/** Removes a scan's working files (files/scans/<scanId>: page image, thumbnail, OCR text) when the scan is deleted. */
public final class ScanCleanup {
    private ScanCleanup() {
    }

    public static void clear(Context context, String scanId) {
        // Ids that are empty, contain a slash or start with a dot are refused, so '..' or 'a/b'
        // deletes nothing. An empty id would otherwise name the scans folder itself.
        if (scanId == null || scanId.isEmpty() || scanId.contains("/") || scanId.startsWith(".")) return;
        deleteTree(new File(new File(context.getFilesDir(), "scans"), scanId));
    }

    /**
     * Children go before their folder, because File.delete fails on a non-empty directory. For a
     * plain file, listFiles returns null and only the file is deleted. Failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
