package storage;

/**
 * A scan that was just exported, as handed to LibraryRepo.indexExportedScan: the values of its
 * library row (see data.library.ScanEntity).
 */
public class ExportedScan {
    public String id;
    public String title;
    public long createdAt;
    public int pageCount;
    public String coverPath;
    public String exportPathsJson;
    public String sourceMetaJson;

    public ExportedScan(String id, String title, long createdAt, int pageCount, String coverPath,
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
