/*
 * Defines the database schema for Room and checks it on open. createAllTables builds three tables,
 * a collectionId index and a master row holding the identity hash, while onValidateSchema rebuilds
 * the same layout as TableInfo descriptors and compares it with what the connection reports, so
 * the SQL and the descriptors must change together. onOpen hands the connection to the database's
 * invalidation tracker, and onPreMigrate clears FTS sync triggers before migration steps run.
 */
package app.data.repo;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import de.brirovex.makeacopy.data.library.AppDatabase_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabaseOpenDelegate extends RoomOpenDelegate
{
	public final AppDatabase_Impl database;

	public AppDatabaseOpenDelegate(AppDatabase_Impl database)
	{
		// Schema version 1 and two identity hashes go to Room; the first hash is the same string
		// createAllTables writes into room_master_table, so a schema change must update both
		// places.
		super(1, "fc1d4da47c98dc0a88b9b652bb51ac97", "0dd47dfaa12b6c819804d0921935e941");
		this.database = database;
	}

	public void createAllTables(SQLiteConnection connection)
	{
		// Only id carries NOT NULL among the text columns, matching the notNull flags of false
		// that onValidateSchema expects for title, coverPath and the two JSON columns.
		SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `scans` (`id` TEXT NOT NULL, `title` TEXT, `createdAt` INTEGER NOT NULL, `pageCount` INTEGER NOT NULL, `coverPath` TEXT, `exportPathsJson` TEXT, `sourceMetaJson` TEXT, PRIMARY KEY(`id`))");
		SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `collections` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
		// The composite key makes each scan and collection pair unique; the separate index serves
		// lookups by collectionId, the second key column.
		SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `scan_collection_join` (`scanId` TEXT NOT NULL, `collectionId` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`scanId`, `collectionId`))");
		SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_scan_collection_join_collectionId` ON `scan_collection_join` (`collectionId`)");
		SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
		// INSERT OR REPLACE on the fixed id keeps a single stored hash however often this runs.
		SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fc1d4da47c98dc0a88b9b652bb51ac97')");
	}

	/**
	 * SQLite removes the collectionId index together with its table; room_master_table is not
	 * dropped here.
	 */
	public void dropAllTables(SQLiteConnection connection)
	{
		SQLite.execSQL(connection, "DROP TABLE IF EXISTS `scans`");
		SQLite.execSQL(connection, "DROP TABLE IF EXISTS `collections`");
		SQLite.execSQL(connection, "DROP TABLE IF EXISTS `scan_collection_join`");
	}

	public void onCreate(SQLiteConnection connection) {
	}

	public void onOpen(SQLiteConnection connection)
	{
		// Gives the owning database the open connection so its invalidation tracker is set up on
		// every open.
		database.initInvalidationTracker(connection);
	}

	public void onPreMigrate(SQLiteConnection connection)
	{
		DBUtil.dropFtsSyncTriggers(connection);
	}

	public void onPostMigrate(SQLiteConnection connection) {
	}

	public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection)
	{
		// Each Column takes name, SQL type, notNull, position in the primary key (0 when outside
		// it, 1 for id) and no default; the map capacity equals the column count.
		HashMap<String, TableInfo.Column> _columnsscans = new HashMap<String, TableInfo.Column>(7);
		_columnsscans.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
		_columnsscans.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
		_columnsscans.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
		_columnsscans.put("pageCount", new TableInfo.Column("pageCount", "INTEGER", true, 0, null, 1));
		_columnsscans.put("coverPath", new TableInfo.Column("coverPath", "TEXT", false, 0, null, 1));
		_columnsscans.put("exportPathsJson", new TableInfo.Column("exportPathsJson", "TEXT", false, 0, null, 1));
		_columnsscans.put("sourceMetaJson", new TableInfo.Column("sourceMetaJson", "TEXT", false, 0, null, 1));
		HashSet<TableInfo.ForeignKey> _foreignKeysscans = new HashSet<TableInfo.ForeignKey>(0);
		HashSet<TableInfo.Index> _indicesscans = new HashSet<TableInfo.Index>(0);
		TableInfo _infoscans = new TableInfo("scans", _columnsscans, _foreignKeysscans, _indicesscans);
		// TableInfo.read reports the table as it exists on this connection, and equals compares
		// columns, foreign keys and indices, so any drift from createAllTables fails here.
		TableInfo _existingscans = TableInfo.read(connection, "scans");
		if (!_infoscans.equals(_existingscans))
		{
			// Checking stops at the first mismatching table; the message names the entity class
			// and prints both layouts so the differing columns can be seen.
			return new RoomOpenDelegate.ValidationResult(false, "scans(de.brirovex.makeacopy.data.library.ScanEntity).\n Expected:\n" + _infoscans + "\n Found:\n" + _existingscans);
		}
		HashMap<String, TableInfo.Column> _columnscollections = new HashMap<String, TableInfo.Column>(4);
		_columnscollections.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
		_columnscollections.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
		_columnscollections.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, 1));
		_columnscollections.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
		HashSet<TableInfo.ForeignKey> _foreignKeyscollections = new HashSet<TableInfo.ForeignKey>(0);
		HashSet<TableInfo.Index> _indicescollections = new HashSet<TableInfo.Index>(0);
		TableInfo _infocollections = new TableInfo("collections", _columnscollections, _foreignKeyscollections, _indicescollections);
		TableInfo _existingcollections = TableInfo.read(connection, "collections");
		if (!_infocollections.equals(_existingcollections))
		{
			return new RoomOpenDelegate.ValidationResult(false, "collections(de.brirovex.makeacopy.data.library.CollectionEntity).\n Expected:\n" + _infocollections + "\n Found:\n" + _existingcollections);
		}
		HashMap<String, TableInfo.Column> _columnsCrossRef = new HashMap<String, TableInfo.Column>(3);
		_columnsCrossRef.put("scanId", new TableInfo.Column("scanId", "TEXT", true, 1, null, 1));
		// Positions 1 and 2 follow PRIMARY KEY(scanId, collectionId); swapping them would fail
		// validation even with identical columns.
		_columnsCrossRef.put("collectionId", new TableInfo.Column("collectionId", "TEXT", true, 2, null, 1));
		_columnsCrossRef.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, 1));
		HashSet<TableInfo.ForeignKey> _foreignKeysCrossRef = new HashSet<TableInfo.ForeignKey>(0);
		HashSet<TableInfo.Index> _indicesCrossRef = new HashSet<TableInfo.Index>(1);
		// Must match the CREATE INDEX in createAllTables: same name, not unique, one ascending
		// column.
		_indicesCrossRef.add(new TableInfo.Index("index_scan_collection_join_collectionId", false, Arrays.asList("collectionId"), Arrays.asList("ASC")));
		TableInfo _infoCrossRef = new TableInfo("scan_collection_join", _columnsCrossRef, _foreignKeysCrossRef, _indicesCrossRef);
		TableInfo _existingCrossRef = TableInfo.read(connection, "scan_collection_join");
		if (!_infoCrossRef.equals(_existingCrossRef))
		{
			return new RoomOpenDelegate.ValidationResult(false, "scan_collection_join(de.brirovex.makeacopy.data.library.ScanCollectionCrossRef).\n Expected:\n" + _infoCrossRef + "\n Found:\n" + _existingCrossRef);
		}
		// Reached only when scans, collections and scan_collection_join all match, checked in that
		// order.
		return new RoomOpenDelegate.ValidationResult(true, null);
	}
}
