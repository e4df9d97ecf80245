/*
 * The composite key (scanId, collectionId) allows each pair only once. The extra index on
 * collectionId serves lookups by collection, which the key's leading scanId column does not cover.
 */
package de.brirovex.makeacopy.data.library;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;

/** Links one scan to one collection: a row of the {@code scan_collection_join} table. */
@Entity(tableName = "scan_collection_join", primaryKeys = {"scanId", "collectionId"},
        indices = @Index("collectionId"))
public class ScanCollectionCrossRef {
    @NonNull public String scanId;
    @NonNull public String collectionId;
    public long addedAt;
}
