/*
 * Links scans and collections by id strings in both directions, so one scan can sit in several
 * collections. removeAllForScan drops every link of a scan, while remove drops a single pair.
 */
package de.brirovex.makeacopy.data.library;

import java.util.List;

/** Reads and writes the scan-to-collection links (implemented by app.data.repo.ScanCollectionJoinDaoImpl). */
public interface ScanCollectionJoinDao {
    List<String> getCollectionIdsForScan(String scanId);

    List<String> getScanIdsForCollection(String collectionId);

    /** Adds the link; an existing link is kept as it is. */
    void insert(ScanCollectionCrossRef ref);

    void removeAllForScan(String scanId);

    void remove(String scanId, String collectionId);
}
