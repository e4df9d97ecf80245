/*
 * Room entity mapped to the collections table. Its public fields are the columns, and the
 * constructor builds a row with every column set.
 */
package de.brirovex.makeacopy.data.library;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A named collection of scans: a row of the {@code collections} table. */
@Entity(tableName = "collections")
public class CollectionEntity {
    /**
     * id and name must not be null. As primary key, id allows each collection only once.
     */
    @PrimaryKey @NonNull public String id;
    @NonNull public String name;
    /** Position in the collection list; new collections go to the end. */
    public int sortOrder;
    public long createdAt;

    public CollectionEntity(String id, String name, int sortOrder, long createdAt) {
        this.id = id;
        this.name = name;
        this.sortOrder = sortOrder;
        this.createdAt = createdAt;
    }
}
