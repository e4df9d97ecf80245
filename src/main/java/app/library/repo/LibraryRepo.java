/*
 * Keeps a library of scans and named collections in a Room database, and holds static helpers that
 * split page images into columns and ruled tables. The mode given at construction picks the role:
 * collection methods act only in mode 17, scan methods only in mode 18, and any other mode gets a
 * null, empty or false result without touching the database. Reads and writes go through
 * DBUtil.performBlocking, read-only without a transaction for reads and inside a transaction for
 * writes. Most methods catch Throwable, log it and return a neutral value; deleteScan and
 * updateCoverPath rethrow, and removeScanFromCollection catches nothing. Several collection
 * methods call getOrCreateDefaultCollection, so the localized default collection may be created as
 * a side effect of a check.
 */
package app.library.repo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.AppDatabase;
import de.brirovex.makeacopy.data.library.AppDatabase_Impl;
import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanCollectionCrossRef;
import de.brirovex.makeacopy.data.library.ScanEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import app.data.repo.CollectionWriteTask;
import app.data.repo.JoinWriteBlock;
import app.data.repo.LibraryDao;
import app.data.repo.LibraryQuery;
import app.data.repo.ScanCollectionJoinDaoImpl;
import app.data.repo.ScanWriteQuery;
import app.data.repo.SortComparator;
import app.lifecycle.ConstantFunction;

public class LibraryRepo {
   /**
    * Shared instance slot; volatile, so a reference written by one thread is seen by others
    * without extra locking.
    */
   public static volatile LibraryRepo instance;
   // 17 selects the collections repository behaviour, 18 the scans repository behaviour
   public final int mode;

   /**
    * The mode is fixed for the object's lifetime, so one instance serves either collections or
    * scans, never both.
    */
   public LibraryRepo(int mode) {
      this.mode = mode;
   }

   private final void logAction(Context context, String action, String details) {
   }

   private final void notifyChange(Context context, String entity, String operation) {
   }

   public static void deleteFile(Context context, String path, HashSet visited) {
      if (path != null && !path.isEmpty() && !visited.contains(path)) {
         visited.add(path);

         try {
            if (path.startsWith("content://")) {
               Uri uri = Uri.parse(path);
               ContentResolver resolver = context.getContentResolver();

               // A SecurityException, raised when the app may not delete that URI, is ignored so
               // the remaining paths can still be processed.
               try {
                  resolver.delete(uri, null, null);
               } catch (SecurityException e) {
               }
            } else if (path.startsWith("file://")) {
               Uri uri = Uri.parse(path);
               File file = new File(uri.getPath());
               if (file.exists()) {
                  file.delete();
               }
            } else {
               File file = new File(path);
               if (file.exists()) {
                  file.delete();
               }
            }
         } catch (Throwable t) {
         }
      }
   }

   private final void storeScanRecord(Context ctx, ScanEntity scan) {
   }

   private final void renameExport(Context ctx, String oldPath, String newPath) {
   }

   private final void purgeFile(Context ctx, String path) {
   }

   private final void tagExport(Context ctx, String path, String m) {
   }

   /**
    * Finds the collection whose name is the localized default string, or creates and stores it. A
    * failed lookup counts as not found, so the method goes on to create one. A new collection gets
    * a random UUID, the current time and an order equal to the number of collections already
    * present, e.g. three stored collections give order 3, placing it last. Only a failure while
    * reading the app context, the DAO or the string resource, or while building the entity, gives
    * null.
    */
   public CollectionEntity getOrCreateDefaultCollection(Context context) {
      switch (this.mode) {
         case 17: {
            LibraryDao dao;
            String defaultName;
            try {
               Context app = context.getApplicationContext();
               dao = AppDatabase.getInstance(app).collectionDao();
               defaultName = app.getString(R.string.collection_default);
               CollectionEntity existing = null;

               try {
                  // Read-only, non-transactional read; the result is cast to CollectionEntity and
                  // null means no match.
                  existing = (CollectionEntity) DBUtil.performBlocking((AppDatabase_Impl) dao.target, true, false,
                        new LibraryQuery(defaultName, 1));
               } catch (Throwable t) {
               }

               if (existing != null) {
                  return existing;
               }
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "getOrCreateDefaultCompletedCollection failed", t);
               return null;
            }

            CollectionEntity created;
            try {
               int nextOrder = 0;

               try {
                  // If the listing fails or yields null, nextOrder stays 0.
                  List all = (List) DBUtil.performBlocking((AppDatabase_Impl) dao.target, true, false,
                        new ConstantFunction(1));
                  nextOrder = all != null ? all.size() : 0;
               } catch (Throwable t) {
               }

               String id = UUID.randomUUID().toString();
               long now = System.currentTimeMillis();
               created = new CollectionEntity(id, defaultName, nextOrder, now);
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "getOrCreateDefaultCompletedCollection failed", t);
               return null;
            }

            // the new default collection is handed back even if storing it failed
            try {
               // Writes in a transaction; the entity is built beforehand so the same object can be
               // returned whether or not this write succeeds.
               DBUtil.performBlocking((AppDatabase_Impl) dao.target, false, true, new CollectionWriteTask(dao, created, 0));
            } catch (Throwable t) {
            }

            return created;
         }
         default:
            return null;
      }
   }

   /**
    * Links a scan to a collection with the current time as addedAt. When the target is the default
    * collection, the scan must exist and its sourceMetaJson must contain the quoted token
    * "CompletedScanEntry"; this is a plain substring test, not a JSON parse. A missing scan, null
    * metadata or a failed read ends the call without linking. A null collectionId skips the
    * default check and goes straight to the write. If the default lookup throws, the target is
    * treated as non-default.
    */
   public void assignScanToCollection(Context context, String scanId, String collectionId) {
      switch (this.mode) {
         case 17: {
            AppDatabase db;
            boolean isDefault;
            try {
               db = AppDatabase.getInstance(context);
               isDefault = false;
               if (collectionId != null) {
                  try {
                     CollectionEntity def = this.getOrCreateDefaultCollection(context.getApplicationContext());
                     isDefault = def != null && def.id != null && def.id.equals(collectionId);
                  } catch (Throwable t) {
                     isDefault = false;
                  }
               }
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "assignScanToCollection failed", t);
               return;
            }

            // only completed scans may be put into the default collection
            if (isDefault) {
               try {
                  ScanEntity scan = db.scanDao().getById(scanId);
                  String metadata = scan != null ? scan.sourceMetaJson : null;
                  if (metadata == null) {
                     return;
                  }

                  if (!metadata.contains("\"CompletedScanEntry\"")) {
                     return;
                  }
               } catch (Throwable t) {
                  return;
               }
            }

            try {
               ScanCollectionJoinDaoImpl dao = db.assignmentDao();
               long now = System.currentTimeMillis();
               ScanCollectionCrossRef link = new ScanCollectionCrossRef();
               link.scanId = scanId;
               link.collectionId = collectionId;
               link.addedAt = now;
               // The join row is written inside a transaction through the assignment DAO's
               // database; a failure is logged and the method returns normally.
               DBUtil.performBlocking((RoomDatabase) dao.source, false, true, new JoinWriteBlock(1, dao, link));
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "assignScanToCollection failed", t);
            }
            return;
         }
         default:
            return;
      }
   }

   /**
    * Creates a collection from the trimmed name and returns it, or null when nothing new is
    * stored. Blank input gives null, and a null name throws inside the try, which is logged, so
    * that also gives null. A name matching the default name case-insensitively returns the default
    * collection instead of a duplicate: if the resource text were "Inbox", the input "  inbox "
    * trims to "inbox" and matches. Unlike the default path, a failed read of the collection count
    * here aborts creation.
    */
   public CollectionEntity createCollection(Context context, String name) {
      switch (this.mode) {
         case 17: {
            CollectionEntity created = null;

            try {
               LibraryDao dao = AppDatabase.getInstance(context).collectionDao();
               String trimmed = name.trim();
               if (trimmed.isEmpty()) {
                  return null;
               }

               try {
                  String defaultName = context.getApplicationContext().getString(R.string.collection_default);
                  if (defaultName != null && defaultName.equalsIgnoreCase(trimmed)) {
                     return this.getOrCreateDefaultCollection(context);
                  }
               } catch (Throwable t) {
               }

               // The new collection's order is the current collection count, so new entries sort
               // after existing ones.
               int nextOrder = ((List) DBUtil.performBlocking((AppDatabase_Impl) dao.target, true, false,
                     new ConstantFunction(1))).size();
               String id = UUID.randomUUID().toString();
               long now = System.currentTimeMillis();
               CollectionEntity entity = new CollectionEntity(id, trimmed, nextOrder, now);
               DBUtil.performBlocking((AppDatabase_Impl) dao.target, false, true, new CollectionWriteTask(dao, entity, 0));
               created = entity;
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "createCollection failed", t);
            }

            return created;
         }
         default:
            return null;
      }
   }

   /**
    * Deletes a collection only when the count read for it is zero or less, and never deletes the
    * default collection. Returns true only when the delete write completes without throwing; a
    * failed count, a failed write or a protected id all give false. If the default lookup throws,
    * the collection is not treated as protected and the count check still decides.
    */
   public boolean deleteCollectionIfEmpty(Context context, String collectionId) {
      switch (this.mode) {
         case 17: {
            boolean deleted = false;

            try {
               LibraryDao dao = AppDatabase.getInstance(context).collectionDao();
               boolean isProtected = false;

               try {
                  if (collectionId != null) {
                     CollectionEntity def = this.getOrCreateDefaultCollection(context.getApplicationContext());
                     isProtected = def != null && def.id != null && def.id.equals(collectionId);
                  }
               } catch (Throwable t) {
                  isProtected = false;
               }

               if (isProtected) {
                  return false;
               }

               // The result is unboxed as an Integer count; a null result would throw here and be
               // logged as a failure, giving false.
               int count = ((Integer) DBUtil.performBlocking((AppDatabase_Impl) dao.target, true, false,
                     new LibraryQuery(collectionId, 2))).intValue();
               if (count <= 0) {
                  DBUtil.performBlocking((AppDatabase_Impl) dao.target, false, true,
                        new LibraryQuery(collectionId, 3));
                  deleted = true;
               }
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "deleteCollectionIfEmpty failed", t);
            }

            return deleted;
         }
         default:
            return false;
      }
   }

   /**
    * Removes a scan and its files in a fixed order: the stored row is read first so its file paths
    * are known before the rows go, then ScanCleanup.clear runs, then files are deleted, then the
    * join rows and finally the scan row. Failures while reading the row, clearing or deleting
    * files are swallowed, so a missing file never blocks the database delete. Failures in the two
    * database deletes are logged and rethrown as RuntimeException, so callers see them.
    */
   public void deleteScan(Context context, String scanId) {
      switch (this.mode) {
         case 18:
            try {
               AppDatabase db = AppDatabase.getInstance(context);
               ScanEntity scan = null;

               try {
                  scan = db.scanDao().getById(scanId);
               } catch (Throwable t) {
                  scan = null;
               }

               try {
                  de.brirovex.makeacopy.data.ScanCleanup.clear(context.getApplicationContext(), scanId);
               } catch (Throwable t) {
               }

               if (scan != null) {
                  try {
                     Context app = context.getApplicationContext();
                     if (app != null) {
                        // One visited set is shared by the export paths and the cover path, so a
                        // cover that is also listed as an export is deleted once.
                        HashSet visited = new HashSet();

                        try {
                           if (scan.exportPathsJson != null && !scan.exportPathsJson.isEmpty()) {
                              JSONArray arr = new JSONArray(scan.exportPathsJson);

                              for(int i = 0; i < arr.length(); ++i) {
                                 // Unreadable entries fall back to null, which deleteFile skips; a
                                 // malformed JSON array abandons the export loop but the cover
                                 // deletion below still runs.
                                 String exportPath = arr.optString(i, (String)null);
                                 deleteFile(app, exportPath, visited);
                              }
                           }
                        } catch (Throwable t) {
                        }

                        deleteFile(app, scan.coverPath, visited);
                     }
                  } catch (Throwable t) {
                  }
               }

               // Join rows are removed before the scan row, both inside write transactions.
               DBUtil.performBlocking((RoomDatabase) db.assignmentDao().source, false, true,
                     new LibraryQuery(scanId, 6));
               DBUtil.performBlocking((AppDatabase_Impl) db.scanDao().target, false, true,
                     new LibraryQuery(scanId, 9));
            } catch (Throwable t) {
               Log.e("ScansRepo", "deleteScan failed", t);
               throw new RuntimeException(t);
            }
            return;
         default:
            return;
      }
   }

   /**
    * Returns the list read from the collection DAO, or Collections.EMPTY_LIST on failure; that
    * fallback is immutable, so callers that need to change the result must copy it.
    */
   public List getAllCollections(Context context) {
      switch (this.mode) {
         case 17:
            try {
               LibraryDao dao = AppDatabase.getInstance(context).collectionDao();
               return (List) DBUtil.performBlocking((AppDatabase_Impl) dao.target, true, false,
                     new ConstantFunction(1));
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "getAllCollections failed", t);
               return Collections.EMPTY_LIST;
            }
         default:
            return Collections.EMPTY_LIST;
      }
   }

   /**
    * Returns the collections a scan belongs to. A null scanId, no linked ids or any failure gives
    * the immutable empty list. Each linked id is looked up on its own; ids that no longer resolve
    * or whose lookup throws are skipped rather than failing the whole call. The survivors are
    * sorted with SortComparator(0), and if sorting throws, the lookup order is kept. A non-empty
    * result is a fresh ArrayList owned by the caller.
    */
   public List getCollectionsForScan(Context context, String scanId) {
      switch (this.mode) {
         case 17: {
            ArrayList result = null;

            try {
               if (scanId == null) {
                  return Collections.EMPTY_LIST;
               } else {
                  AppDatabase db = AppDatabase.getInstance(context);
                  List collectionIds = (List) DBUtil.performBlocking((RoomDatabase) db.assignmentDao().source, true, false,
                        new LibraryQuery(scanId, 4));
                  if (collectionIds != null && !collectionIds.isEmpty()) {
                     LibraryDao dao = db.collectionDao();
                     result = new ArrayList();

                     for(String id : (List<String>) collectionIds) {
                        try {
                           CollectionEntity col = (CollectionEntity) DBUtil.performBlocking((AppDatabase_Impl) dao.target, true,
                                 false, new LibraryQuery(id, 0));
                           if (col != null) {
                              result.add(col);
                           }
                        } catch (Throwable t) {
                        }
                     }

                     try {
                        result.sort(new SortComparator(0));
                     } catch (Throwable t) {
                     }

                     return result;
                  } else {
                     return Collections.EMPTY_LIST;
                  }
               }
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "getCollectionsForScan failed", t);
               return Collections.EMPTY_LIST;
            }
         }
         default:
            return Collections.EMPTY_LIST;
      }
   }

   /**
    * Renames a collection to the trimmed new name and returns true once the update is written. It
    * returns false for a blank name, an unknown id, the default collection itself, or a name equal
    * to the default name ignoring case, so no other collection can take the default's name. If
    * either default check throws, that check is skipped and the rename goes ahead. A null newName
    * throws inside the try and is logged, giving false.
    */
   public boolean renameCollection(Context context, String collectionId, String newName) {
      switch (this.mode) {
         case 17: {
            boolean result = false;

            try {
               String name = newName.trim();
               if (name.isEmpty()) {
                  return false;
               } else {
                  LibraryDao dao = AppDatabase.getInstance(context).collectionDao();
                  CollectionEntity col = (CollectionEntity) DBUtil.performBlocking((AppDatabase_Impl) dao.target, true, false,
                        new LibraryQuery(collectionId, 0));
                  if (col != null) {
                     try {
                        CollectionEntity def = this.getOrCreateDefaultCollection(context.getApplicationContext());
                        if (def != null && def.id != null && def.id.equals(col.id)) {
                           return false;
                        }
                     } catch (Throwable t) {
                     }

                     try {
                        String defaultName = context.getApplicationContext().getString(R.string.collection_default);
                        if (defaultName != null && defaultName.equalsIgnoreCase(name)) {
                           return false;
                        }
                     } catch (Throwable t) {
                     }

                     col.name = name;
                     DBUtil.performBlocking((AppDatabase_Impl) dao.target, false, true, new CollectionWriteTask(dao, col, 1));
                     result = true;
                  }

                  return result;
               }
            } catch (Throwable t) {
               Log.e("CollectionsRepo", "renameCollection failed", t);
               return false;
            }
         }
         default:
            return false;
      }
   }

   /**
    * Returns the stored scan, or null when it is absent, the read fails or the mode is not the
    * scans mode.
    */
   public ScanEntity getScanById(Context context, String scanId) {
      switch (this.mode) {
         case 18: {
            ScanEntity scan = null;

            try {
               scan = AppDatabase.getInstance(context).scanDao().getById(scanId);
            } catch (Throwable t) {
               Log.e("ScansRepo", "getScanById failed", t);
            }

            return scan;
         }
         default:
            return null;
      }
   }

   /**
    * Inserts a scan row when none exists for its id, otherwise merges the incoming fields into the
    * stored one and writes it back. The initial read failing ends the call with only a log entry.
    * The caller's object is never stored as is: a new ScanEntity copied from its fields is
    * inserted, or the stored entity is updated.
    */
   public void indexExportedScan(Context context, ScanEntity scan) {
      switch (this.mode) {
         case 18: {
            LibraryDao dao;
            ScanEntity existing;
            try {
               dao = AppDatabase.getInstance(context).scanDao();
               existing = dao.getById(scan.id);
            } catch (Throwable t) {
               Log.e("ScansRepo", "indexExportedScan failed", t);
               return;
            }

            AppDatabase_Impl db = (AppDatabase_Impl) dao.target;
            try {
               if (existing == null) {
                  DBUtil.performBlocking(db, false, true, new ScanWriteQuery(dao,
                        new ScanEntity(scan.id, scan.title, scan.createdAt, scan.pageCount, scan.coverPath, scan.exportPathsJson, scan.sourceMetaJson), 0));
               } else {
                  // Merge rules: a null incoming field never erases a stored one, createdAt is
                  // only filled while still 0, and the page count never goes down, e.g. stored 5
                  // with incoming 3 stays 5.
                  existing.title = scan.title != null ? scan.title : existing.title;
                  // createdAt 0 counts as unset, so an earlier stored time is kept and an unset
                  // one takes the incoming value, e.g. stored 0 with incoming 1700 becomes 1700.
                  existing.createdAt = existing.createdAt == 0L ? scan.createdAt : existing.createdAt;
                  existing.pageCount = Math.max(existing.pageCount, scan.pageCount);
                  if (scan.coverPath != null) {
                     existing.coverPath = scan.coverPath;
                  }

                  if (scan.exportPathsJson != null) {
                     existing.exportPathsJson = scan.exportPathsJson;
                  }

                  if (scan.sourceMetaJson != null) {
                     existing.sourceMetaJson = scan.sourceMetaJson;
                  }

                  DBUtil.performBlocking(db, false, true, new ScanWriteQuery(dao, existing, 1));
               }
            } catch (Throwable t) {
               Log.e("ScansRepo", "indexExportedScan failed", t);
            }
            return;
         }
         default:
            return;
      }
   }

   /**
    * Read-modify-write of the export list; an unknown id does nothing, and a null value is stored
    * as given, unlike the merge in indexExportedScan.
    */
   public void updateExportPathsJson(Context context, String scanId, String exportPathsJson) {
      switch (this.mode) {
         case 18:
            try {
               LibraryDao dao = AppDatabase.getInstance(context).scanDao();
               ScanEntity entity = dao.getById(scanId);
               if (entity != null) {
                  entity.exportPathsJson = exportPathsJson;
                  DBUtil.performBlocking((AppDatabase_Impl) dao.target, false, true, new ScanWriteQuery(dao, entity, 1));
               }
            } catch (Throwable t) {
               Log.e("ScansRepo", "updateExportPathsJson failed", t);
            }
            return;
         default:
            return;
      }
   }

   /**
    * Same read-modify-write pattern for the title; an unknown id does nothing and null is stored
    * as given.
    */
   public void updateTitle(Context context, String scanId, String title) {
      switch (this.mode) {
         case 18:
            try {
               LibraryDao dao = AppDatabase.getInstance(context).scanDao();
               ScanEntity entity = dao.getById(scanId);
               if (entity != null) {
                  entity.title = title;
                  DBUtil.performBlocking((AppDatabase_Impl) dao.target, false, true, new ScanWriteQuery(dao, entity, 1));
               }
            } catch (Throwable t) {
               Log.e("ScansRepo", "updateTitle failed", t);
            }
            return;
         default:
            return;
      }
   }

   /** Unlinks one scan from one collection; failures reach the caller, which logs them. */
   public void removeScanFromCollection(Context context, String scanId, String collectionId) {
      // Acts only in the collections mode; other modes ignore the call.
      if (this.mode == 17) {
         AppDatabase.getInstance(context).assignmentDao().remove(scanId, collectionId);
      }
   }

   /**
    * Updates the cover path through dao.update directly rather than through performBlocking. An
    * unknown id does nothing; any failure is logged and rethrown as RuntimeException.
    */
   public void updateCoverPath(Context context, String scanId, String coverPath) {
      switch (this.mode) {
         case 18:
            try {
               LibraryDao dao = AppDatabase.getInstance(context).scanDao();
               ScanEntity entity = dao.getById(scanId);
               if (entity != null) {
                  entity.coverPath = coverPath;
                  dao.update(entity);
               }
            } catch (Throwable t) {
               Log.e("ScansRepo", "updateCoverPath failed", t);
               throw new RuntimeException(t);
            }
            return;
         default:
            return;
      }
   }

   // Looks for a low-density gap in the profile: first runs below a threshold, then local minima,
   // and finally the global minimum of the middle third.
   public static ArrayList findProfileSegments(int[] profile, int profileLen) {
      // The profile holds one density value per position; each result is an int pair {start, end}
      // marking a gap. With profileLen 1000: trimSize 50 is ignored at both ends for the
      // statistics, skipSize 150 limits the gap search to the middle 70%, minGap is 15 and
      // emptyLineSize 100. profileLen drives these sizes while profile.length bounds the loops. An
      // all-zero trimmed range gives an empty list.
      ArrayList segments = new ArrayList();
      double len = (double)profileLen;
      double trimWidth = 0.05 * len;
      int trimSize = (int)trimWidth;
      int skipSize = (int)(0.15 * len);
      long sum = 0L;
      int maxDensity = 0;

      for(int i = trimSize; i < profile.length - trimSize; ++i) {
         if (profile[i] > maxDensity) {
            maxDensity = profile[i];
         }

         sum += (long)profile[i];
      }

      if (maxDensity == 0) {
         return segments;
      } else {
         // avgDensity is the mean over the trimmed range and is used only by the local-minimum
         // pass below.
         double avgDensity = (double)sum / (double)(profile.length - trimSize * 2);
         // Positions under 35% of the peak count as gap candidates, e.g. peak 200 gives threshold
         // 70.
         int threshold = (int)((double)maxDensity * 0.35);
         int minGap = (int)(0.015 * len);
         segments = new ArrayList();
         boolean inGap = false;
         int gapStart = 0;

         // Runs below the threshold are recorded as half-open {start, end} pairs when at least
         // minGap long; a run still open at the end of the search range closes at profile.length -
         // skipSize.
         for(int i = skipSize; i < profile.length - skipSize; ++i) {
            if (profile[i] < threshold) {
               if (!inGap) {
                  inGap = true;
                  gapStart = i;
               }
            } else if (inGap) {
               int gapEnd = i;
               if (gapEnd - gapStart >= minGap) {
                  segments.add(new int[]{gapStart, gapEnd});
               }

               inGap = false;
            }
         }

         if (inGap) {
            int gapEnd = profile.length - skipSize;
            if (gapEnd - gapStart >= minGap) {
               segments.add(new int[]{gapStart, gapEnd});
            }
         }

         // With several gaps only the best scoring one is kept, weighting closeness to the centre
         // 0.5, width 0.2 and emptiness 0.3. For len 1000, a gap centred at 500, 30 wide with
         // minimum 0 scores 0.5 + 0.006 + 0.3 = 0.806, beating one centred at 300, 100 wide with
         // minimum 4 at 0.4 + 0.02 + 0.06 = 0.48.
         if (segments.size() > 1) {
            if (!segments.isEmpty()) {
               int center = profileLen / 2;
               double bestScore = -1.0;
               int bestIdx = -1;

               for(int j = 0; j < segments.size(); ++j) {
                  int[] seg = (int[])segments.get(j);
                  int segCenter = (seg[0] + seg[1]) / 2;
                  int segWidth = seg[1] - seg[0];
                  int minDensity = Integer.MAX_VALUE;

                  for(int k = seg[0]; k < seg[1]; ++k) {
                     if (profile[k] < minDensity) {
                        minDensity = profile[k];
                     }
                  }

                  double emptinessScore = 1.0 / ((double)minDensity + 1.0);
                  double centrality = 1.0 - (double)Math.abs(segCenter - center) / len;
                  double sizeBonus = (double)segWidth / len;
                  double score = centrality * 0.5 + (sizeBonus * 0.2 + emptinessScore * 0.3);
                  if (score > bestScore) {
                     bestScore = score;
                     bestIdx = j;
                  }
               }

               ArrayList<int[]> bestSegment = new ArrayList();
               if (bestIdx >= 0) {
                  bestSegment.add((int[])segments.get(bestIdx));
               }

               segments = bestSegment;
            }
         }

         // Second pass when no run qualified: a position is a local minimum when nothing within
         // five positions either side, inside the search range, is lower. It is accepted when
         // below half the mean of the windows before and after it and below 80% of avgDensity;
         // e.g. window mean 100, value 30, avgDensity 80 passes because 30 < 50 and 30 < 64. Every
         // accepted gap is kept here, with no scoring.
         if (segments.isEmpty()) {
            segments = new ArrayList();
            int emptyLineSize = (int)(len * 0.1);
            int y = skipSize + emptyLineSize;

            while(y < profile.length - skipSize - emptyLineSize) {
               int val = profile[y];
               boolean isMin = true;

               for(int ny = y - 5; ny <= y + 5 && ny < profile.length - skipSize; ++ny) {
                  if (ny >= skipSize && profile[ny] < val) {
                     isMin = false;
                     break;
                  }
               }

               if (isMin) {
                  int half = emptyLineSize / 2;
                  int beforeSum = 0;
                  int afterSum = 0;

                  // Samples half positions on each side, starting half away from y, so the window
                  // skips the immediate dip; samples outside the search range add nothing but the
                  // sum is still divided by half.
                  for(int k = 0; k < half; ++k) {
                     int before = y - half - k;
                     int after = y + half + k;
                     if (before >= skipSize) {
                        beforeSum += profile[before];
                     }

                     if (after < profile.length - skipSize) {
                        afterSum += profile[after];
                     }
                  }

                  double mean = ((double)afterSum / (double)half + (double)beforeSum / (double)half) / 2.0;
                  if ((double)val < mean * 0.5 && (double)val < 0.8 * avgDensity) {
                     int start = y;

                     // The gap grows outward while neighbours stay below 70% of the window mean;
                     // unlike the first pass, end here is the last gap position itself.
                     while(start > skipSize && profile[start - 1] < mean * 0.7) {
                        --start;
                     }

                     int end = y;

                     while(end < profile.length - skipSize - 1 && profile[end + 1] < mean * 0.7) {
                        ++end;
                     }

                     if (end - start >= minGap) {
                        segments.add(new int[]{start, end});
                        // After a hit the scan jumps past the gap plus emptyLineSize so the same
                        // dip is not reported again.
                        y = end + emptyLineSize;
                     }
                  }
               }

               ++y;
            }
         }

         // Last resort: takes the lowest value in the middle third of the profile and accepts it
         // only if it is below half of the lower of the average densities above and below it, with
         // both averages positive. It then widens while neighbours stay under 60% of that average
         // and needs at least minGap width, so this pass adds at most one gap.
         if (segments.isEmpty()) {
            int yMin = profile.length / 3;
            int yMax = profile.length * 2 / 3;
            int absMinY = -1;
            int absMinVal = Integer.MAX_VALUE;

            for(int yx = yMin; yx < yMax; ++yx) {
               if (profile[yx] < absMinVal) {
                  absMinVal = profile[yx];
                  absMinY = yx;
               }
            }

            int[] fallback = null;
            if (absMinY >= 0) {
               long topSum = 0L;
               int topCount = 0;

               // The top average covers from trimSize up to trimWidth before the minimum, and the
               // bottom average from trimSize after it to the trimmed end, so the dip itself is
               // left out of both.
               for(int i = trimSize; (double)i < (double)absMinY - trimWidth; ++i) {
                  topSum += (long)profile[i];
                  ++topCount;
               }

               long bottomSum = 0L;
               int bottomCount = 0;

               for(int i = absMinY + trimSize; i < profile.length - trimSize; ++i) {
                  bottomSum += (long)profile[i];
                  ++bottomCount;
               }

               if (topCount != 0 && bottomCount != 0) {
                  double avgTop = (double)topSum / (double)topCount;
                  double avgBottom = (double)bottomSum / (double)bottomCount;
                  double localAvg = Math.min(avgTop, avgBottom);
                  if ((double)absMinVal < localAvg * 0.5 && avgTop > 0.0 && avgBottom > 0.0) {
                     double gapThreshold = localAvg * 0.6;
                     int start = absMinY;

                     while(start > trimSize && (double)profile[start - 1] < gapThreshold) {
                        --start;
                     }

                     int end = absMinY;

                     while(end < profile.length - trimSize - 1 && (double)profile[end + 1] < gapThreshold) {
                        ++end;
                     }

                     if (end - start >= minGap) {
                        fallback = new int[]{start, end};
                     }
                  }
               }
            }

            if (fallback != null) {
               segments.add(fallback);
            }
         }

         return segments;
      }
   }

   /**
    * Drops columns narrower than 15% of the width, e.g. under 150 for width 1000, and renumbers
    * the survivors' column and index from 0 in order, changing those elements in place. Lists of
    * zero or one element come back unchanged as the same object. If every column is too narrow, a
    * single full-page cell replaces them.
    */
   public static List filterNarrowColumns(ArrayList columns, int width, int height) {
      if (columns.size() <= 1) {
         return columns;
      } else {
         int minColWidth = (int)((double)width * 0.15);
         ArrayList<TableElement> filtered = new ArrayList();

         for(Object item : columns) {
            TableElement col = (TableElement)item;
            int w = col.bounds.width();
            if (w >= minColWidth) {
               filtered.add(col);
            }
         }

         if (filtered.isEmpty()) {
            return fullPageCell(width, height);
         } else {
            for(int k = 0; k < filtered.size(); ++k) {
               filtered.get(k).column = k;
               filtered.get(k).index = k;
            }

            return filtered;
         }
      }
   }

   /**
    * Turns ruled grids found in a binary image into table elements, each with the grid's
    * confidence, its position as index, and one child per cell carrying the cell's column. An
    * empty image, or one under 100 pixels in either dimension, gives an empty list without
    * analysis. An Exception during detection is logged, and tables already added stay in the
    * result.
    */
   public static ArrayList detectTables(Mat binaryImg) {
      ArrayList<TableElement> result = new ArrayList();
      if (binaryImg.empty()) {
         Log.w("TableDetector", "detectTables: empty or null image");
         return result;
      } else {
         int imgWidth = binaryImg.cols();
         int imgHeight = binaryImg.rows();
         if (imgWidth >= 100 && imgHeight >= 100) {
            try {
               ArrayList<TableGrid> grids = findTableGrids(binaryImg);

               for(int i = 0; i < grids.size(); ++i) {
                  TableGrid grid = grids.get(i);
                  TableElement table = new TableElement(grid.bounds, 4);
                  table.confidence = grid.confidence;
                  table.index = i;

                  for(GridCell cell : grid.cells) {
                     TableElement cellElem = new TableElement(cell.bounds, 2);
                     cellElem.column = cell.column;
                     if (table.children == null) {
                        table.children = new ArrayList();
                     }

                     table.children.add(cellElem);
                  }

                  result.add(table);
               }
            } catch (Exception e) {
               Log.e("TableDetector", "detectTables: error during detection", e);
            }

            return result;
         } else {
            return result;
         }
      }
   }

   // Extracts horizontal and vertical ruling lines and treats every large enough region
   // crossed by at least two of each as a table grid.
   public static ArrayList findTableGrids(Mat binary) {
      // Kernel lengths are a thirtieth of the dimension with a floor of 10, e.g. 900 columns give
      // 30 and 240 columns give 10. Erosion followed by dilation keeps only strokes at least that
      // long in that direction, so text and short marks drop out of each mask.
      ArrayList<TableGrid> grids = new ArrayList();
      int imgWidth = binary.cols();
      int imgHeight = binary.rows();
      Mat horizontal = binary.clone();
      int hKernelLen = Math.max(binary.cols() / 30, 10);
      Mat hKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size((double)hKernelLen, 1.0));
      Imgproc.erode(horizontal, horizontal, hKernel);
      Imgproc.dilate(horizontal, horizontal, hKernel);
      hKernel.release();
      Mat vertical = binary.clone();
      int vKernelLen = Math.max(binary.rows() / 30, 10);
      Mat vKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1.0, (double)vKernelLen));
      Imgproc.erode(vertical, vertical, vKernel);
      Imgproc.dilate(vertical, vertical, vKernel);
      vKernel.release();
      Mat combined = new Mat();
      Core.add(horizontal, vertical, combined);
      // Both masks keep only strokes at least as long as their kernel, so their sum holds just
      // ruling lines; RETR_EXTERNAL then gives one outer contour per connected line structure.
      ArrayList<MatOfPoint> contours = new ArrayList();
      Mat hierarchy = new Mat();
      Imgproc.findContours(combined, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

      for(MatOfPoint contour : contours) {
         org.opencv.core.Rect boundingRect = Imgproc.boundingRect(contour);
         double areaRatio = (double)(boundingRect.width * boundingRect.height) / (double)(imgWidth * imgHeight);
         // Line structures whose bounding box covers under 1% of the image are skipped, e.g. under
         // 10,000 pixels on a 1000 by 1000 image.
         if (!(areaRatio < 0.01)) {
            // submat crops share pixel data with the masks, so they are released before the masks
            // themselves are released after the loop.
            Mat hCrop = horizontal.submat(boundingRect);
            Mat vCrop = vertical.submat(boundingRect);
            int hLines = countLineBands(hCrop, true);
            int vLines = countLineBands(vCrop, false);
            if (hLines >= 2 && vLines >= 2) {
               // Converts the OpenCV x, y, width, height box into an Android Rect given as left,
               // top, right, bottom.
               Rect gridRect = new Rect(boundingRect.x, boundingRect.y, boundingRect.x + boundingRect.width, boundingRect.y + boundingRect.height);
               TableGrid grid = new TableGrid();
               grid.bounds = gridRect;
               // Confidence runs from 0.6 to 0.9: four lines give (0.4 + 0.8) / 2 = 0.6, six give
               // 0.7, and ten or more give 0.9.
               float gridConfidence = (Math.min(1.0F, (float)(hLines + vLines) / 10.0F) + 0.8F) / 2.0F;
               grid.confidence = gridConfidence;
               ArrayList<GridCell> cells = new ArrayList();
               ArrayList<Integer> horizontalLines = findSeparatorPositions(hCrop, true);
               ArrayList<Integer> verticalLines = findSeparatorPositions(vCrop, false);

               // Consecutive separator positions bound the cells; positions are relative to the
               // crop, so the box origin is added. Horizontal positions 0, 40, 80 with vertical 0,
               // 100, 200, 300 give 2 rows by 3 columns, six cells.
               for(int r = 0; r < horizontalLines.size() - 1; ++r) {
                  for(int c = 0; c < verticalLines.size() - 1; ++c) {
                     int cx = boundingRect.x + verticalLines.get(c);
                     int cy = boundingRect.y + horizontalLines.get(r);
                     int cw = boundingRect.x + verticalLines.get(c + 1) - cx;
                     int ch = boundingRect.y + horizontalLines.get(r + 1) - cy;
                     Rect cellRect = new Rect(cx, cy, cx + cw, cy + ch);
                     GridCell cell = new GridCell();
                     cell.row = r;
                     cell.column = c;
                     cell.bounds = cellRect;
                     cells.add(cell);
                  }
               }

               grid.cells = cells;

               grids.add(grid);
               hCrop.release();
               vCrop.release();
            } else {
               hCrop.release();
               vCrop.release();
            }
         }
      }

      horizontal.release();
      vertical.release();
      combined.release();
      hierarchy.release();

      for(MatOfPoint c : contours) {
         c.release();
      }

      return grids;
   }

   /**
    * Scans rows when horizontal is true, otherwise columns, and treats a position as a line when
    * more than a tenth of the cross dimension is lit. Each run of such positions contributes its
    * midpoint. A 0 is added when no position exists or the first is beyond 5, and length when the
    * last is below length - 5, so the outer edges act as borders. With length 100 and runs 2 to 4,
    * 48 to 51 and 97 to the end, the result is 3, 49, 98; with midpoints 30 and 60 it becomes 0,
    * 30, 60, 100.
    */
   public static ArrayList findSeparatorPositions(Mat directionalLines, boolean horizontal) {
      ArrayList<Integer> positions = new ArrayList();
      int length = horizontal ? directionalLines.rows() : directionalLines.cols();
      int crossSize = horizontal ? directionalLines.cols() : directionalLines.rows();
      int minPixelsInLine = crossSize / 10;
      int currentRunStart = 0;
      boolean inRun = false;

      for(int i = 0; i < length; ++i) {
         int pixelCount = 0;
         if (horizontal) {
            for(int j = 0; j < directionalLines.cols(); ++j) {
               if (directionalLines.get(i, j)[0] > 0.0) {
                  ++pixelCount;
               }
            }
         } else {
            for(int j = 0; j < directionalLines.rows(); ++j) {
               if (directionalLines.get(j, i)[0] > 0.0) {
                  ++pixelCount;
               }
            }
         }

         if (pixelCount > minPixelsInLine) {
            if (!inRun) {
               inRun = true;
               currentRunStart = i;
            }
         } else if (inRun) {
            inRun = false;
            int center = (currentRunStart + i) / 2;
            positions.add(center);
         }
      }

      if (inRun) {
         int center = (currentRunStart + length) / 2;
         positions.add(center);
      }

      if (positions.isEmpty() || positions.get(0) > 5) {
         positions.add(0, 0);
      }

      if (positions.isEmpty() || positions.get(positions.size() - 1) < length - 5) {
         positions.add(length);
      }

      Collections.sort(positions);
      return positions;
   }

   /**
    * Counts separate line bands: densities are taken per row for horizontal masks or per column
    * otherwise, and each maximal run above a tenth of the cross dimension counts once. Densities
    * 0, 50, 60, 0, 0, 70 with threshold 10 give 2 bands; a value equal to the threshold does not
    * count.
    */
   public static int countLineBands(Mat directionalLines, boolean horizontal) {
      int[] lineDensity;
      if (!horizontal) {
         lineDensity = new int[directionalLines.cols()];

         for(int col = 0; col < directionalLines.cols(); ++col) {
            int density = 0;

            for(int row = 0; row < directionalLines.rows(); ++row) {
               if (directionalLines.get(row, col)[0] > 0.0) {
                  ++density;
               }
            }

            lineDensity[col] = density;
         }
      } else {
         lineDensity = new int[directionalLines.rows()];

         for(int row = 0; row < directionalLines.rows(); ++row) {
            int density = 0;

            for(int col = 0; col < directionalLines.cols(); ++col) {
               if (directionalLines.get(row, col)[0] > 0.0) {
                  ++density;
               }
            }

            lineDensity[row] = density;
         }
      }

      int imgSize = horizontal ? directionalLines.cols() : directionalLines.rows();
      int minDensity = imgSize / 10;
      int bands = 0;
      boolean inBand = false;

      for(int d : lineDensity) {
         if (d > minDensity) {
            if (!inBand) {
               inBand = true;
               ++bands;
            }
         } else {
            inBand = false;
         }
      }

      return bands;
   }

   /**
    * Returns one element covering the whole page with column and index 0, or an empty list when
    * either dimension is zero or negative.
    */
   public static ArrayList fullPageCell(int width, int height) {
      ArrayList<TableElement> result = new ArrayList();
      if (width > 0 && height > 0) {
         Rect rect = new Rect(0, 0, width, height);
         TableElement cell = new TableElement(rect, 9);
         cell.column = 0;
         cell.index = 0;
         result.add(cell);
      }

      return result;
   }

   /**
    * Splits the page into full-height columns at the midpoint of each gap pair, e.g. width 1000
    * with gap 480 to 520 gives columns 0 to 500 and 500 to 1000. A split at or before the previous
    * one produces no column, but prevEnd still moves to it. A last column to the right edge is
    * added when the final split is left of width. No gaps gives the full-page cell.
    */
   public static ArrayList splitColumns(ArrayList gaps, int width, int height) {
      ArrayList<TableElement> columns = new ArrayList();
      if (gaps.isEmpty()) {
         return fullPageCell(width, height);
      } else {
         int prevEnd = 0;
         int colIdx = 0;

         for(int[] gap : (ArrayList<int[]>) gaps) {
            int splitX = (gap[0] + gap[1]) / 2;
            if (splitX > prevEnd) {
               Rect rect = new Rect(prevEnd, 0, splitX, height);
               TableElement col = new TableElement(rect, 9);
               col.column = colIdx;
               col.index = colIdx;
               columns.add(col);
               ++colIdx;
            }

            prevEnd = splitX;
         }

         if (prevEnd < width) {
            Rect rect = new Rect(prevEnd, 0, width, height);
            TableElement col = new TableElement(rect, 9);
            col.column = colIdx;
            col.index = colIdx;
            columns.add(col);
         }

         return columns;
      }
   }
}
