/*
 * Sends collection and scan calls through performBlocking on one AppDatabase_Impl, blocking the
 * caller until the callback returns. Reads run read-only with no transaction. Writes run inside a
 * transaction. The kind value fixed at construction picks the helper arguments and decides which
 * table the shared deleteById and getAll reach.
 */
package app.data.repo

import app.lifecycle.ConstantFunction

import androidx.room.util.performBlocking

import de.brirovex.makeacopy.data.library.AppDatabase_Impl
import de.brirovex.makeacopy.data.library.CollectionEntity
import de.brirovex.makeacopy.data.library.CollectionsDao
import de.brirovex.makeacopy.data.library.ScanEntity
import de.brirovex.makeacopy.data.library.ScansDao

// Shared holder; [kind] tells which role the three slots play (0 collections dao, 1 scans dao).
class LibraryDao : CollectionsDao,
        ScansDao {

    /**
     * Set once in the constructor. deleteById and getAll check it on every call: 0 selects the
     * collections statements and any other value selects the scans ones.
     */
    @JvmField val kind: Int
    @JvmField val target: Any?
    @JvmField val operand: Any?
    @JvmField val support: Any?

    constructor(db: AppDatabase_Impl, kind: Int) {
        this.kind = kind
        // Only kind 1 gets helper arguments 2 and 1. Every other value, 0 included, gets 0 and 0.
        when (kind) {
            1 -> {
                target = db
                operand = ModelInsertAdapter(2)
                support = EntityUpdateAdapter(1)
            }
            else -> {
                target = db
                operand = ModelInsertAdapter(0)
                support = EntityUpdateAdapter(0)
            }
        }
    }

    override fun insert(entity: CollectionEntity) {
        // The trailing 0 here and 1 in update are all that separate insert from update for
        // collections.
        performBlocking(db = target as AppDatabase_Impl, isReadOnly = false, inTransaction = true, CollectionWriteTask(this, entity, 0))
    }

    override fun update(entity: CollectionEntity) {
        performBlocking(db = target as AppDatabase_Impl, isReadOnly = false, inTransaction = true, CollectionWriteTask(this, entity, 1))
    }

    /**
     * LibraryQuery kind 0 matches by id with LIMIT 1, so the cast yields the single row or null.
     */
    override fun getCollectionById(id: String?): CollectionEntity? = performBlocking(db = target as AppDatabase_Impl, isReadOnly = true, inTransaction = false, LibraryQuery(id, 0)
    ) as CollectionEntity?

    override fun getByName(name: String?): CollectionEntity? = performBlocking(db = target as AppDatabase_Impl, isReadOnly = true, inTransaction = false, LibraryQuery(name, 1)
    ) as CollectionEntity?

    override fun countItems(collectionId: String?): Int = performBlocking(db = target as AppDatabase_Impl, isReadOnly = true, inTransaction = false, LibraryQuery(collectionId, 2)
    ) as Int

    override fun deleteById(id: String?) {
        // Kind 0 runs query 3 against collections, and any other kind runs query 9 against scans.
        // Both statements leave scan_collection_join untouched.
        when (kind) {
            0 -> {
                performBlocking(db = target as AppDatabase_Impl, isReadOnly = false, inTransaction = true, LibraryQuery(id, 3))
            }
            else -> {
                performBlocking(db = target as AppDatabase_Impl, isReadOnly = false, inTransaction = true, LibraryQuery(id, 9))
            }
        }
    }

    override fun insert(entity: ScanEntity) {
        performBlocking(db = target as AppDatabase_Impl, isReadOnly = false, inTransaction = true, ScanWriteQuery(this, entity, 0))
    }

    override fun update(entity: ScanEntity) {
        performBlocking(db = target as AppDatabase_Impl, isReadOnly = false, inTransaction = true, ScanWriteQuery(this, entity, 1))
    }

    override fun getAll(): List<*>? {
        // Kind 0 uses ConstantFunction(1) and any other kind uses ConstantFunction(2). The result
        // is cast to a list without checking element types.
        return when (kind) {
            0 -> performBlocking(db = target as AppDatabase_Impl, isReadOnly = true, inTransaction = false, ConstantFunction(1)
            ) as List<*>?
            else -> performBlocking(db = target as AppDatabase_Impl, isReadOnly = true, inTransaction = false, ConstantFunction(2)
            ) as List<*>?
        }
    }

    /**
     * A null id binds SQL NULL, which equals nothing, so the lookup returns null.
     */
    override fun getById(id: String?): ScanEntity? = performBlocking(db = target as AppDatabase_Impl, isReadOnly = true, inTransaction = false, LibraryQuery(id, 8)
    ) as ScanEntity?

    override fun getAllByCollection(collectionId: String?): List<*>? = performBlocking(db = target as AppDatabase_Impl, isReadOnly = true, inTransaction = false, LibraryQuery(collectionId, 7)
    ) as List<*>?
}
