/*
 * Supplies the concrete database class Room loads by name. It provides the open delegate, an
 * invalidation tracker over scans, collections and scan_collection_join, table clearing, and the
 * DAOs. Each DAO getter is synchronized and builds its object on the first call. Every caller thus
 * shares one LibraryDao of kind 0, one of kind 1, and one ScanCollectionJoinDaoImpl.
 */
package de.brirovex.makeacopy.data.library;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegateMarker;
import androidx.sqlite.SQLiteConnection;

import app.data.repo.AppDatabaseOpenDelegate;
import app.data.repo.LibraryDao;
import app.data.repo.ScanCollectionJoinDaoImpl;

import java.util.HashMap;

/**
 * Hand-written stand-in for the class Room's annotation processor would generate: joins
 * AppDatabaseOpenDelegate (schema and identity hash), the invalidation tracker of the three tables
 * and the DAO implementations.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private LibraryDao collectionDao;
    private LibraryDao scanDao;
    private ScanCollectionJoinDaoImpl assignmentDao;

    @Override
    protected RoomOpenDelegateMarker createOpenDelegate() {
        return new AppDatabaseOpenDelegate(this);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps declare no shadow tables and no views. The listed names are the
        // tables whose changes get tracked, so they must be the schema's table names.
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "scans", "collections", "scan_collection_join");
    }

    @Override
    public void clearAllTables() {
        // false tells Room there are no foreign keys to switch off while the three tables are
        // emptied.
        performClear(false, "scans", "collections", "scan_collection_join");
    }

    /** Lets the open delegate start change tracking when the file is opened. */
    public void initInvalidationTracker(SQLiteConnection connection) {
        // Exposes the protected initialisation so the open delegate, which lives in another
        // package, can call it on the opened connection.
        internalInitInvalidationTracker(connection);
    }

    @Override
    public synchronized LibraryDao collectionDao() {
        // Kind 0 serves the collections table, while scanDao below creates kind 1 for scans.
        if (collectionDao == null) collectionDao = new LibraryDao(this, 0);
        return collectionDao;
    }

    @Override
    public synchronized LibraryDao scanDao() {
        if (scanDao == null) scanDao = new LibraryDao(this, 1);
        return scanDao;
    }

    @Override
    public synchronized ScanCollectionJoinDaoImpl assignmentDao() {
        if (assignmentDao == null) assignmentDao = new ScanCollectionJoinDaoImpl(this);
        return assignmentDao;
    }
}
