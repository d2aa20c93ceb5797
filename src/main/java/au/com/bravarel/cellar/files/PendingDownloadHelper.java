package au.com.bravarel.cellar.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

/**
 * Help manage a database of rows that represent the expectation of something being downloaded, a
 * record of what the etag is, and how much of the file has been retrieved.
 */
public class PendingDownloadHelper {
  static final String COLUMN_DESTINATION = "dest";
  static final String COLUMN_DMID = "d_manager"; // when null or negative, do not manage downloading
                                                 // this file
  static final String COLUMN_ETAG = "etag";
  static final String COLUMN_OBJECT = "object";
  static final String COLUMN_PROGRESS = "progress";
  static final String COLUMN_ROWID = "rowid";
  static final String COLUMN_SIZE = "size";
  static final String COLUMN_URL = "url";

  static final String DB_NAME = "pending_files.db";
  static final int DB_VERSION = 1;
  static final String TABLE_PENDING = "pending";
  static final String[] ID_COLS = {COLUMN_ROWID};
  /**
   * "*" does not return SQLite's implicit rowid, so it is named explicitly before the other
   * columns.
   */
  static final String[] LIST_COLS = {COLUMN_ROWID, "*"};
  
  private final SQLHelper sql;

  /**
   * @param context Used for database operations
   */
  public PendingDownloadHelper(Context context) {
    this.sql = new SQLHelper(context);
  }

  /**
   * Add a lookup between the object and url with an entry signifying a destination and plain
   * progress management
   * 
   * @see PendingDownloadHelper#addPendingEntry(String, String, File, long, long)
   */
  public long addPendingEntry(String object, String url, File destination, long totalSize) {
    // -1 marks the entry as not managed by a download manager.
    return addPendingEntry(object, url, destination, totalSize, -1);
  }

  /**
   * At most one row exists per object and url. An existing row keeps its destination, size and
   * progress; only its download manager id changes, and only to a positive value. Returns the row
   * id, or -1 if the insert fails. Synchronized so the lookup and insert cannot interleave with
   * another call on this helper.
   */
  public synchronized long addPendingEntry(String object, String url, File destination,
      long totalSize, long dMangerId) {
    long rowId = getRowId(object, url);
    if (rowId < 0) {
      // The key object is not already present, add this key as a new row
      ContentValues row = new ContentValues();
      row.put(COLUMN_OBJECT, object);
      row.put(COLUMN_URL, url);
      String filePath;
      try {
        // The canonical path is preferred; the absolute path is the fallback if resolving it
        // fails.
        filePath = destination.getCanonicalPath();
      } catch (IOException e) {
        filePath = destination.getAbsolutePath();
      }
      row.put(COLUMN_DESTINATION, filePath);
      row.put(COLUMN_SIZE, totalSize);
      // An id of 0 is stored on insert and counts as managed in listDownloadManagerEntries, but 0
      // is never applied to an existing row.
      row.put(COLUMN_DMID, dMangerId);
      row.put(COLUMN_PROGRESS, 0);
      rowId = sql.getWritableDatabase().insert(TABLE_PENDING, null, row);
    } else if (dMangerId > 0) {
      // If passed in a dMangerId that is positive, set the associated value regardless
      ContentValues row = new ContentValues();
      row.put(COLUMN_DMID, dMangerId);
      sql.getWritableDatabase().update(TABLE_PENDING, row,
          String.format("%s = ?", COLUMN_ROWID), new String[] {Long.toString(rowId)});
    }
    return rowId;
  }

  /**
   * @see #markAsDone(long)
   */
  public long markAsDone(String object, String url) {
    // Returns -1 and changes nothing when no row matches.
    long rowId = getRowId(object, url);
    if (rowId >= 0) markAsDone(rowId);
    return rowId;
  }

  /**
   * Removes an entry associated with the given {@code rowId}
   * 
   * @param rowId Row ID assigned to entry
   * @return The row ID provided, this is returned for chaining
   */
  public synchronized long markAsDone(long rowId) {
    // The id is returned even when no row matched.
    sql.getWritableDatabase().delete(TABLE_PENDING,
        String.format("%s = ?", COLUMN_ROWID), new String[] {Long.toString(rowId)});
    return rowId;
  }

  /**
   * @see #updateProgress(long, String, long)
   */
  public long updateProgress(String object, String url, String etag, long progress) {
    long rowId = getRowId(object, url);
    if (rowId >= 0) updateProgress(rowId, etag, progress);
    return rowId;
  }

  /**
   * Updates an entry associated with the given {@code rowId} with the given values.
   * 
   * @param rowId Row ID assigned to entry
   * @param etag The etag to store for the entry
   * @return The row ID provided, this is returned for chaining
   */
  public synchronized long updateProgress(long rowId, String etag, long progress) {
    ContentValues row = new ContentValues();
    row.put(COLUMN_PROGRESS, progress);
    // Both values are overwritten, so a null etag clears the stored one.
    row.put(COLUMN_ETAG, etag);
    sql.getWritableDatabase().update(TABLE_PENDING, row,
        String.format("%s = ?", COLUMN_ROWID), new String[] {Long.toString(rowId)});
    return rowId;
  }

  /**
   * Returns -1 when no row matches; the UNIQUE constraint allows at most one.
   */
  private synchronized long getRowId(String object, String url) {
    Cursor c = null;
    try {
      c = sql.getReadableDatabase().query(TABLE_PENDING, ID_COLS,
          String.format("(%s = ?) AND (%s = ?)", COLUMN_OBJECT, COLUMN_URL),
          new String[] {object, url}, null, null, null);
      if (c.moveToFirst()) return c.getLong(c.getColumnIndex(COLUMN_ROWID));
      else return -1;
    } finally {
      if (c != null) try {
        c.close();
      } catch (Exception e) {};
    }
  }

  /**
   * This must be eventually called in order for the system resources to be reclaimed
   */
  public void close() {
    this.sql.close();
  }

  /**
   * Iterate through the pending entries that are associated with the given download manager id.
   * 
   * @param dManagerId
   */
  public synchronized EntryCursor listByDownloadManagerId(long dManagerId) {
    // The caller owns the returned cursor and must close it.
    Cursor c =
        this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS,
            String.format("%s = ?", COLUMN_DMID), new String[] { Long.toString(dManagerId) },
            null, null, null);
    return new EntryCursor(c);
  }

  /**
   * Iterate through the list of pending entries that reference the given source object.
   * 
   * @param sourceObject String ID of the source object
   */
  public synchronized EntryCursor listBySourceObject(String sourceObject) {
    Cursor c = this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS,
        String.format("%s = ?", COLUMN_OBJECT), new String[] {sourceObject}, null, null, null);
    return new EntryCursor(c);
  }

  /**
   * Iterate through the pending entries that are associated with download manager tasks.
   */
  public synchronized EntryCursor listDownloadManagerEntries(String sourceObject) {
    // A null sourceObject lists managed entries for all objects. Managed means an id of 0 or more;
    // rows with a null id never match, since NULL >= 0 is not true.
    Cursor c = null;
    if (sourceObject != null) {
      c = this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS,
          String.format("(%s = ?) AND (%s >= 0)", COLUMN_OBJECT, COLUMN_DMID),
          new String[] {sourceObject}, null, null, null);
    } else {
      c = this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS,
          String.format("%s >= 0", COLUMN_DMID), null, null, null, null);
    }
    return new EntryCursor(c);
  }

  /**
   * Convenience wrapper that allows for easy access to the current entry
   */
  public static class EntryCursor extends CursorWrapper {
    private final int columnDestination;
    private final int columnDMId;
    private final int columnETag;
    private final int columnObject;
    private final int columnProgress;
    private final int columnRowId;
    private final int columnSize;
    private final int columnUrl;

    /**
     * Column indexes are resolved once. If a column is absent from the query, its getter returns
     * -1, null or an empty string instead of reading it.
     */
    public EntryCursor(Cursor c) {
      super(c);
      this.columnRowId = c.getColumnIndex(COLUMN_ROWID);
      this.columnObject = c.getColumnIndex(COLUMN_OBJECT);
      this.columnUrl = c.getColumnIndex(COLUMN_URL);
      this.columnDestination = c.getColumnIndex(COLUMN_DESTINATION);
      this.columnSize = c.getColumnIndex(COLUMN_SIZE);
      this.columnProgress = c.getColumnIndex(COLUMN_PROGRESS);
      this.columnETag = c.getColumnIndex(COLUMN_ETAG);
      this.columnDMId = c.getColumnIndex(COLUMN_DMID);
    }
    
    public File getDestination() {
      return this.columnDestination == -1 ? null : new File(this.getString(this.columnDestination));
    }
    
    public long getDownloadManagerId() {
      return this.columnDMId == -1 ? -1 : getLong(this.columnDMId);
    }
    
    public String getEtag() {
      return this.columnETag == -1 ? null : getString(this.columnETag);
    }
    
    public long getExpectedSize() {
      return this.columnSize == -1 ? -1 : getLong(this.columnSize);
    }

    public long getProgress() {
      return this.columnProgress == -1 ? -1 : getLong(this.columnProgress);
    }
    
    public long getRowId() {
      return this.columnRowId == -1 ? -1 : getLong(this.columnRowId);
    }
    
    public String getSourceObject() {
      return this.columnObject == -1 ? "" : getString(this.columnObject);
    }
    
    public String getSourceURL() {
      return this.columnUrl == -1 ? "" : getString(this.columnUrl);
    }
  }

  /**
   * UNIQUE(object, url) is what lets getRowId expect a single row. Inserting a duplicate pair
   * fails, which is why addPendingEntry looks the pair up first.
   */
  protected static class SQLHelper extends SQLiteOpenHelper {
    public SQLHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(String
          .format("CREATE TABLE IF NOT EXISTS %1$s(%2$s TEXT, %3$s TEXT, %4$s TEXT, %5$s INTEGER, %6$s TEXT, %7$s INTEGER, %8$s INTEGER, UNIQUE(%2$s, %3$s))",
                  TABLE_PENDING, COLUMN_OBJECT, COLUMN_URL, COLUMN_DESTINATION, COLUMN_SIZE,
                  COLUMN_ETAG, COLUMN_PROGRESS, COLUMN_DMID));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {}
  }
}
