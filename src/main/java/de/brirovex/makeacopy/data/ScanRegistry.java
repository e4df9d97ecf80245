/*
 * Keeps a lazily loaded list of ScanRecord objects backed by one JSON file; all access goes
 * through synchronized methods of the single instance. load parses the file once and caches the
 * list in scans. insert edits that list by id, and save writes the whole list to a .tmp file,
 * renames it over registry.json, and makes the written list the cache.
 */
package de.brirovex.makeacopy.data;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import session.ScanRecord;

/**
 * The pages saved to app storage by ScanUtils.persistScan (files/scans/&lt;id&gt;/...), kept as a
 * JSON list in files/scans/registry.json: paths, rotation, OCR file and format, size and version
 * of each (not the bitmaps). One instance per process.
 */
public final class ScanRegistry {
  private static final String TAG = "ScanRegistry";
  /**
   * Created on the first getInstance call; it holds only a File path, not the Context passed in.
   */
  private static ScanRegistry instance;

  private final File file;
  /**
   * null until the first load. After that it is the cache that every call returns, so the file is
   * parsed at most once per process.
   */
  private ArrayList<ScanRecord> scans;

  private ScanRegistry(File file) {
    this.file = file;
  }

  /**
   * synchronized so that two first calls cannot build two instances. Later calls ignore their
   * context argument.
   */
  public static synchronized ScanRegistry getInstance(Context context) {
    if (instance == null) {
      File dir = new File(context.getApplicationContext().getFilesDir(), "scans");
      instance = new ScanRegistry(new File(dir, "registry.json"));
    }
    return instance;
  }

  /** Stores the record, replacing a stored one with the same id, and writes the list. */
  public synchronized void insert(ScanRecord record) throws IOException {
    if (record == null || record.id == null) throw new IllegalArgumentException("record without id");
    ArrayList<ScanRecord> list = load();
    // Removes at most one record with a matching id and then appends. A replaced record therefore
    // moves to the newest position. Example: ids [a, b, c] after inserting a new b become [a, c,
    // b].
    for (int i = 0; i < list.size(); i++) {
      if (record.id.equals(list.get(i).id)) {
        list.remove(i);
        break;
      }
    }
    list.add(record);
    save(list);
  }

  /** The stored records, oldest first (a copy). */
  public synchronized List<ScanRecord> listScans() {
    // A copy, so callers can iterate or modify it outside the lock without touching the cached
    // list.
    return new ArrayList<>(load());
  }

  private ArrayList<ScanRecord> load() {
    if (scans != null) return scans;
    scans = new ArrayList<>();
    // With no file yet, the empty list is cached, so later calls do not look at the disk again.
    if (!file.exists()) return scans;
    try {
      JSONArray array = new JSONArray(read(file));
      for (int i = 0; i < array.length(); i++) {
        JSONObject o = array.getJSONObject(i);
        // Missing fields take defaults: rotation, date and sizes 0, version 1, text fields null.
        // Only id is required. An entry without id throws out of the loop, and the entries parsed
        // before it stay in the cache. The tenth constructor argument is not stored in the file,
        // so loaded records always carry null there.
        scans.add(
            new ScanRecord(
                o.getString("id"),
                o.optString("imagePath", null),
                o.optInt("rotationDegrees", 0),
                o.optString("ocrPath", null),
                o.optString("ocrFormat", null),
                o.optString("thumbPath", null),
                o.optLong("createdAt", 0L),
                o.optInt("width", 0),
                o.optInt("height", 0),
                null,
                o.optInt("version", 1),
                o.optString("orientationMode", null)));
      }
    } catch (IOException | JSONException e) {
      // An unreadable list starts over empty; the page files themselves stay.
      Log.w(TAG, "Registry could not be read", e);
    }
    return scans;
  }

  private static String read(File f) throws IOException {
    try (FileInputStream in = new FileInputStream(f)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // Collects every chunk first and decodes once at the end. A UTF-8 character split across two
      // 8192-byte reads therefore stays intact.
      for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private void save(ArrayList<ScanRecord> list) throws IOException {
    JSONArray array = new JSONArray();
    try {
      for (ScanRecord r : list) {
        JSONObject o = new JSONObject();
        o.put("id", r.id);
        o.put("imagePath", r.imagePath);
        o.put("rotationDegrees", r.rotationDegrees);
        o.put("ocrPath", r.ocrPath);
        o.put("ocrFormat", r.ocrFormat);
        o.put("thumbPath", r.thumbPath);
        o.put("createdAt", r.createdAt);
        o.put("width", r.width);
        o.put("height", r.height);
        o.put("version", r.version);
        // On Android, org.json's put with a null value removes the key instead of writing JSON
        // null. A null field is simply absent, and load's optString falls back to null.
        o.put("orientationMode", r.orientationMode);
        array.put(o);
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    File dir = file.getParentFile();
    // The mkdirs result is not checked; if the folder can't be made, the FileOutputStream below
    // throws IOException.
    if (dir != null && !dir.exists()) dir.mkdirs();
    // Written beside the list and then moved over it, so a failed write leaves the old list.
    File tmp = new File(dir, file.getName() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }
    // If the rename fails, the .tmp file stays behind and the next save overwrites it.
    if (!tmp.renameTo(file)) throw new IOException("Could not replace " + file);
    // The list becomes the cache only after the file was replaced.
    scans = list;
  }
}
