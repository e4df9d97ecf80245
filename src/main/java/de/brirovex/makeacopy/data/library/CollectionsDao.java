/*
 * Query and write calls for collection rows, all served by the LibraryDao of kind 0. getAll
 * returns List<?>, so callers cast its elements to CollectionEntity.
 */
package de.brirovex.makeacopy.data.library;

import java.util.List;

/** Reads and writes the collections table (implemented by app.data.repo.LibraryDao, kind 0). */
public interface CollectionsDao {
    void insert(CollectionEntity entity);

    void update(CollectionEntity entity);

    CollectionEntity getCollectionById(String id);

    CollectionEntity getByName(String name);

    /** Number of scans linked to the collection. */
    int countItems(String collectionId);

    void deleteById(String id);

    /** All collections (CollectionEntity), by sortOrder. */
    List<?> getAll();
}
