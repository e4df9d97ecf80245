/*
 * Reads and writes scan-to-collection links by handing a block to Room's performBlocking on the
 * database held in source: lookups run read-only without a transaction and cast the result to an
 * id list, while insert and both removals run in a write transaction.
 */
package app.data.repo

import androidx.room.util.performBlocking
import de.brirovex.makeacopy.data.library.AppDatabase_Impl
import de.brirovex.makeacopy.data.library.ScanCollectionCrossRef
import de.brirovex.makeacopy.data.library.ScanCollectionJoinDao

class ScanCollectionJoinDaoImpl : ScanCollectionJoinDao {
    // Selects the role of this instance and the branch taken in the shared methods.
    @JvmField
    val kind: Int

    @JvmField
    val source: Any?

    @JvmField
    val cache: Any?

    @Suppress("UNCHECKED_CAST")
    override fun getCollectionIdsForScan(
        scanId: String,
    ): List<String> {
        return performBlocking(source as AppDatabase_Impl, true, false, LibraryQuery(scanId, 4)) as List<String>
    }

    @Suppress("UNCHECKED_CAST")
    override fun getScanIdsForCollection(
        collectionId: String,
    ): List<String> {
        return performBlocking(source as AppDatabase_Impl, true, false, LibraryQuery(collectionId, 5)) as List<String>
    }

    override fun insert(ref: ScanCollectionCrossRef) {
        // The block receives this instance itself rather than plain ids, unlike the removals.
        performBlocking(source as AppDatabase_Impl, false, true, JoinWriteBlock(1, this, ref))
    }

    override fun removeAllForScan(
        scanId: String,
    ) {
        performBlocking(source as AppDatabase_Impl, false, true, LibraryQuery(scanId, 6))
    }

    override fun remove(
        scanId: String,
        collectionId: String,
    ) {
        // Drops only the one link matching both ids, whereas removeAllForScan drops every link of
        // the scan.
        performBlocking(source as AppDatabase_Impl, false, true, JoinWriteBlock(0, scanId, collectionId))
    }

    constructor(db: AppDatabase_Impl) {
        this.kind = 0
        // Every DAO method casts source to AppDatabase_Impl, so it must hold the database.
        this.source = db
        this.cache = ModelInsertAdapter(1)
    }
}
