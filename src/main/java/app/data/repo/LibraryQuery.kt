/*
 * Runs one of ten fixed SQL statements on an SQLiteConnection, chosen by kind 0 through 9, so one
 * callback class serves every query given to performBlocking. Each branch prepares its statement,
 * binds argument to the single placeholder, steps, maps columns, and closes the statement in a
 * finally block. Lookups return the mapped row or null. List queries return a possibly empty
 * ArrayList, the count returns an Int, and deletes return null. Any other kind returns null
 * without touching the connection.
 */
package app.data.repo

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import de.brirovex.makeacopy.data.library.CollectionEntity
import de.brirovex.makeacopy.data.library.ScanEntity

// Callback whose behaviour is selected by [kind]; most kinds run one statement bound to [argument].
class LibraryQuery(
  val argument: String?,
  val kind: Int,
) : (Any?) -> Any? {

  override fun invoke(connection: Any?): Any? {
    return when (kind) {
      0 -> {
        val sql = "SELECT * FROM collections WHERE id = ? LIMIT 1"
        // The cast throws ClassCastException if the invoker passes anything but an
        // SQLiteConnection, before any statement is prepared.
        connection as SQLiteConnection
        val statement = connection.prepare(sql)
        val row = try {
          val param = this.argument
          // A null argument binds SQL NULL. Because id = NULL is never true, such a lookup finds
          // no row and the branch returns null.
          if (param == null) {
            statement.bindNull(1)
          } else {
            statement.bindText(1, param)
          }
          // Indexes are resolved by column name, not position. getColumnIndexOrThrow throws on a
          // missing column, and it runs inside the try so the statement still closes.
          val columnIndexId = getColumnIndexOrThrow(statement, "id")
          val columnIndexName = getColumnIndexOrThrow(statement, "name")
          val columnIndexSortOrder = getColumnIndexOrThrow(statement, "sortOrder")
          val columnIndexCreatedAt = getColumnIndexOrThrow(statement, "createdAt")
          // With LIMIT 1, at most one step succeeds, and a false first step means no match.
          if (statement.step()) {
            val id: String? = if (statement.isNull(columnIndexId)) null else statement.getText(columnIndexId)
            val name: String? = if (statement.isNull(columnIndexName)) null else statement.getText(columnIndexName)
            // The value is read as a Long and narrowed with toInt, which keeps the low 32 bits, so
            // 4294967297 becomes 1. A NULL column reads as 0.
            val sortOrder: Int = statement.getLong(columnIndexSortOrder).toInt()
            val createdAt: Long = statement.getLong(columnIndexCreatedAt)
            CollectionEntity(
                id,
                name,
                sortOrder,
                createdAt,
            )
          } else {
            null
          }
        } finally {
          // Runs whether binding, column lookup or mapping throws, so no prepared statement
          // outlives the call.
          statement.close()
        }
        row
      }
      1 -> {
        // Same mapping as kind 0 but matched on name. If several collections share a name, LIMIT 1
        // without ORDER BY returns whichever row SQLite yields first.
        val sql_1 = "SELECT * FROM collections WHERE name = ? LIMIT 1"
        connection as SQLiteConnection
        val statement_1 = connection.prepare(sql_1)
        val row_1 = try {
          val param_1 = this.argument
          if (param_1 == null) {
            statement_1.bindNull(1)
          } else {
            statement_1.bindText(1, param_1)
          }
          val columnIndexId_1 = getColumnIndexOrThrow(statement_1, "id")
          val columnIndexName_1 = getColumnIndexOrThrow(statement_1, "name")
          val columnIndexSortOrder_1 = getColumnIndexOrThrow(statement_1, "sortOrder")
          val columnIndexCreatedAt = getColumnIndexOrThrow(statement_1, "createdAt")
          if (statement_1.step()) {
            val id_1: String? = if (statement_1.isNull(columnIndexId_1)) null else statement_1.getText(columnIndexId_1)
            val name_1: String? = if (statement_1.isNull(columnIndexName_1)) null else statement_1.getText(columnIndexName_1)
            val sortOrder_1: Int = statement_1.getLong(columnIndexSortOrder_1).toInt()
            val createdAt_1: Long = statement_1.getLong(columnIndexCreatedAt)
            CollectionEntity(
                id_1,
                name_1,
                sortOrder_1,
                createdAt_1,
            )
          } else {
            null
          }
        } finally {
          statement_1.close()
        }
        row_1
      }
      2 -> {
        val sql_2 = "SELECT COUNT(*) FROM scan_collection_join WHERE collectionId = ?"
        connection as SQLiteConnection
        val statement_2 = connection.prepare(sql_2)
        try {
          val param_2 = this.argument
          if (param_2 == null) {
            statement_2.bindNull(1)
          } else {
            statement_2.bindText(1, param_2)
          }
          // COUNT(*) returns one row holding the count in column 0; for example, three join rows
          // for the id give 3.
          if (statement_2.step()) statement_2.getLong(0).toInt() else 0
        } finally {
          statement_2.close()
        }
      }
      3 -> {
        val sql_3 = "DELETE FROM collections WHERE id = ?"
        connection as SQLiteConnection
        val statement_3 = connection.prepare(sql_3)
        try {
          val param_3 = this.argument
          if (param_3 == null) {
            statement_3.bindNull(1)
          } else {
            statement_3.bindText(1, param_3)
          }
          // One step executes the delete. Whether any row matched is not reported, and the branch
          // returns null.
          statement_3.step()
        } finally {
          statement_3.close()
        }
        null
      }
      4 -> {
        val sql_4 = "SELECT collectionId FROM scan_collection_join WHERE scanId = ?"
        // Inside apply the receiver is the list, which is why the argument is read through
        // this@LibraryQuery and add appends to collectionIds.
        val collectionIds = ArrayList<String?>().apply {
        connection as SQLiteConnection
          val statement_4 = connection.prepare(sql_4)
          try {
            val param_4 = this@LibraryQuery.argument
            if (param_4 == null) {
              statement_4.bindNull(1)
            } else {
              statement_4.bindText(1, param_4)
            }
            while (statement_4.step()) {
              // NULL values are kept as null entries, so the list has one element per matching
              // join row, in the order SQLite returns them.
              add(if (statement_4.isNull(0)) null else statement_4.getText(0))
            }
          } finally {
            statement_4.close()
          }
        }
        collectionIds
      }
      5 -> {
        // Mirrors kind 4 in the other direction: it lists the scan ids linked to the collection id
        // in argument.
        val sql_5 = "SELECT scanId FROM scan_collection_join WHERE collectionId = ?"
        val scanIds = ArrayList<String?>().apply {
        connection as SQLiteConnection
          val statement_5 = connection.prepare(sql_5)
          try {
            val param_5 = this@LibraryQuery.argument
            if (param_5 == null) {
              statement_5.bindNull(1)
            } else {
              statement_5.bindText(1, param_5)
            }
            while (statement_5.step()) {
              add(if (statement_5.isNull(0)) null else statement_5.getText(0))
            }
          } finally {
            statement_5.close()
          }
        }
        scanIds
      }
      6 -> {
        // Removes every join row for the scan id and leaves the scans and collections rows
        // themselves in place.
        val sql_6 = "DELETE FROM scan_collection_join WHERE scanId = ?"
        connection as SQLiteConnection
        val statement_6 = connection.prepare(sql_6)
        try {
          val param_6 = this.argument
          if (param_6 == null) {
            statement_6.bindNull(1)
          } else {
            statement_6.bindText(1, param_6)
          }
          statement_6.step()
        } finally {
          statement_6.close()
        }
        null
      }
      7 -> {
        // The inner join yields one result per join row linking a scan to the collection, newest
        // createdAt first. s.* exposes only the scans columns, so the name lookups below resolve
        // against them.
        val sql_7 = "SELECT s.* FROM scans s INNER JOIN scan_collection_join j ON s.id = j.scanId WHERE j.collectionId = ? ORDER BY s.createdAt DESC"
        val scans = ArrayList<ScanEntity>().apply {
        connection as SQLiteConnection
          val statement_7 = connection.prepare(sql_7)
          try {
            val param_7 = this@LibraryQuery.argument
            if (param_7 == null) {
              statement_7.bindNull(1)
            } else {
              statement_7.bindText(1, param_7)
            }
            val columnIndexId_2 = getColumnIndexOrThrow(statement_7, "id")
            val columnIndexTitle = getColumnIndexOrThrow(statement_7, "title")
            val columnIndexCreatedAt_1 = getColumnIndexOrThrow(statement_7, "createdAt")
            val columnIndexPageCount = getColumnIndexOrThrow(statement_7, "pageCount")
            val columnIndexCoverPath = getColumnIndexOrThrow(statement_7, "coverPath")
            val columnIndexExportPathsJson = getColumnIndexOrThrow(statement_7, "exportPathsJson")
            val columnIndexSourceMetaJson = getColumnIndexOrThrow(statement_7, "sourceMetaJson")
            while (statement_7.step()) {
              val item: ScanEntity = run {
                val id_2: String? = if (statement_7.isNull(columnIndexId_2)) null else statement_7.getText(columnIndexId_2)
                val title: String? = if (statement_7.isNull(columnIndexTitle)) null else statement_7.getText(columnIndexTitle)
                val createdAt_2: Long = statement_7.getLong(columnIndexCreatedAt_1)
                // Narrowed from Long like sortOrder, so out-of-range values wrap.
                val pageCount: Int = statement_7.getLong(columnIndexPageCount).toInt()
                val coverPath: String? = if (statement_7.isNull(columnIndexCoverPath)) null else statement_7.getText(columnIndexCoverPath)
                val exportPathsJson: String? = if (statement_7.isNull(columnIndexExportPathsJson)) null else statement_7.getText(columnIndexExportPathsJson)
                val sourceMetaJson: String? = if (statement_7.isNull(columnIndexSourceMetaJson)) null else statement_7.getText(columnIndexSourceMetaJson)
                ScanEntity(
                    id_2,
                    title,
                    createdAt_2,
                    pageCount,
                    coverPath,
                    exportPathsJson,
                    sourceMetaJson,
                )
              }
              // Rows are appended in query order, so the list stays sorted by createdAt
              // descending. No matching rows gives an empty list, not null.
              add(item)
            }
          } finally {
            statement_7.close()
          }
        }
        scans
      }
      8 -> {
        // Uses the same column mapping as kind 7 for a single scan looked up by id, and returns
        // null when nothing matches.
        val sql_8 = "SELECT * FROM scans WHERE id = ? LIMIT 1"
        connection as SQLiteConnection
        val statement_8 = connection.prepare(sql_8)
        val row_2 = try {
          val param_8 = this.argument
          if (param_8 == null) {
            statement_8.bindNull(1)
          } else {
            statement_8.bindText(1, param_8)
          }
          val columnIndexId_3 = getColumnIndexOrThrow(statement_8, "id")
          val columnIndexTitle_1 = getColumnIndexOrThrow(statement_8, "title")
          val columnIndexCreatedAt_2 = getColumnIndexOrThrow(statement_8, "createdAt")
          val columnIndexPageCount_1 = getColumnIndexOrThrow(statement_8, "pageCount")
          val columnIndexCoverPath_1 = getColumnIndexOrThrow(statement_8, "coverPath")
          val columnIndexExportPathsJson_1 = getColumnIndexOrThrow(statement_8, "exportPathsJson")
          val columnIndexSourceMetaJson_1 = getColumnIndexOrThrow(statement_8, "sourceMetaJson")
          if (statement_8.step()) {
            val id_3: String? = if (statement_8.isNull(columnIndexId_3)) null else statement_8.getText(columnIndexId_3)
            val title_1: String? = if (statement_8.isNull(columnIndexTitle_1)) null else statement_8.getText(columnIndexTitle_1)
            val createdAt_3: Long = statement_8.getLong(columnIndexCreatedAt_2)
            val pageCount_1: Int = statement_8.getLong(columnIndexPageCount_1).toInt()
            val coverPath_1: String? = if (statement_8.isNull(columnIndexCoverPath_1)) null else statement_8.getText(columnIndexCoverPath_1)
            val exportPathsJson_1: String? = if (statement_8.isNull(columnIndexExportPathsJson_1)) null else statement_8.getText(columnIndexExportPathsJson_1)
            val sourceMetaJson_1: String? = if (statement_8.isNull(columnIndexSourceMetaJson_1)) null else statement_8.getText(columnIndexSourceMetaJson_1)
            ScanEntity(
                id_3,
                title_1,
                createdAt_3,
                pageCount_1,
                coverPath_1,
                exportPathsJson_1,
                sourceMetaJson_1,
            )
          } else {
            null
          }
        } finally {
          statement_8.close()
        }
        row_2
      }
      9 -> {
        // Deletes only from scans. Join rows for that id are removed by kind 6, which this branch
        // does not run.
        val sql_9 = "DELETE FROM scans WHERE id = ?"
        connection as SQLiteConnection
        val statement_9 = connection.prepare(sql_9)
        try {
          val param_9 = this.argument
          if (param_9 == null) {
            statement_9.bindNull(1)
          } else {
            statement_9.bindText(1, param_9)
          }
          statement_9.step()
        } finally {
          statement_9.close()
        }
        null
      }
      else -> null
    }
  }
}
