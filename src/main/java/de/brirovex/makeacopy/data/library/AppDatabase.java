/*
 * Declares the three DAO getters and hands out one shared database per process. getInstance builds
 * it with Room.databaseBuilder from the application context, so no Activity is retained, under the
 * file name library.db.
 */
package de.brirovex.makeacopy.data.library;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.repo.LibraryDao;
import app.data.repo.ScanCollectionJoinDaoImpl;

/**
 * The library database: scans, collections and the links between them. There is no annotation
 * processor; Room.databaseBuilder finds the hand-written AppDatabase_Impl by name. The DAO getters
 * return the implementations, whose database field the repository passes to Room's performBlocking.
 */
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    /**
     * Collections and scans are both served by LibraryDao. The implementation creates one object
     * for each, distinguished by a kind number.
     */
    public abstract LibraryDao collectionDao();

    public abstract LibraryDao scanDao();

    public abstract ScanCollectionJoinDaoImpl assignmentDao();

    /** Opens the database file once per process; later calls return the same instance. */
    public static AppDatabase getInstance(Context context) {
        // Double-checked locking. The volatile field lets every call after the first skip the
        // lock. The second read inside the lock stops two threads that both saw null from building
        // two databases.
        AppDatabase db = instance;
        if (db == null) {
            synchronized (AppDatabase.class) {
                db = instance;
                if (db == null) {
                    db = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "library.db").build();
                    instance = db;
                }
            }
        }
        return db;
    }
}
