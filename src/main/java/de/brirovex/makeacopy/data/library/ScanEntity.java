/*
 * Room entity whose public fields are the columns of scans; only id is required. The two JSON
 * columns are stored as plain strings, so the callers parse and build them.
 */
package de.brirovex.makeacopy.data.library;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One saved scan in the library: a row of the {@code scans} table. */
@Entity(tableName = "scans")
public class ScanEntity {
    @PrimaryKey @NonNull public String id;
    public String title;
    public long createdAt;
    /**
     * Stored as given; no code here keeps it in step with the file list in exportPathsJson.
     */
    public int pageCount;
    public String coverPath;
    /** JSON array of the exported files (paths or content/file URIs). */
    public String exportPathsJson;
    /** JSON describing where the scan came from; the default collection takes only completed scans. */
    public String sourceMetaJson;

    /**
     * Parameters run id, title, createdAt, pageCount, coverPath, then the two JSON strings. Each
     * one is stored unchanged in the field of the same name.
     */
    public ScanEntity(String id, String title, long createdAt, int pageCount, String coverPath,
            String exportPathsJson, String sourceMetaJson) {
        this.id = id;
        this.title = title;
        this.createdAt = createdAt;
        this.pageCount = pageCount;
        this.coverPath = coverPath;
        this.exportPathsJson = exportPathsJson;
        this.sourceMetaJson = sourceMetaJson;
    }
}
