/*
 * Query and write calls for scan rows, served by the LibraryDao of kind 1. The list methods return
 * List<?>, so callers cast elements to ScanEntity.
 */
package de.brirovex.makeacopy.data.library;

import java.util.List;

/** Reads and writes the scans table (implemented by app.data.repo.LibraryDao, kind 1). */
public interface ScansDao {
    void insert(ScanEntity entity);

    void update(ScanEntity entity);

    ScanEntity getById(String id);

    /** Scans (ScanEntity) linked to the collection, newest first. */
    List<?> getAllByCollection(String collectionId);

    void deleteById(String id);

    /** All scans (ScanEntity), newest first. */
    List<?> getAll();
}
