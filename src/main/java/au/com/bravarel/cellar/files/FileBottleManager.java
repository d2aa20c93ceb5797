package au.com.bravarel.cellar.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import au.com.bravarel.cellar.types.File;
import au.com.bravarel.cellar.types.Image;

import java.util.HashSet;
import java.util.Set;

/**
 * A FileManager whose files are looked up through File and Image references and checked with their
 * validate method. Downloads are recorded per channel in a SQLite table so a channel's files can
 * be removed together.
 */
public class FileBottleManager extends FileManager {
  /**
   * Convenience method for {@code getDrawable(bottle, false)}
   * 
   * @param bottle A bottle of the image format to be decoded
   * @return A drawable created from the image, or {@code null} if the image could not be decoded
   * @see FileBottleManager#getDrawable(Image, boolean)
   */
  public Drawable getDrawable(Image bottle) {
    return getDrawable(bottle, false);
  }
  
  /**
   * Convenience method for {@code getFile(bottle, false)}
   * 
   * @param bottle A file reference
   * @return The opened local file, or {@code null} if unable to locate or download
   * @see FileBottleManager#getFile(File, boolean)
   */
  public java.io.File getFile(File bottle) {
    return getFile(bottle, ValidateMode.IfNew);
  }
  
  /**
   * @param bottle A reference to an image
   * @param partial If {@code true}, allow partial downloads to be registered as files
   * @return A drawable created from the image, or {@code null} if the image could not be decoded
   * @see FileManager#getDrawable(String)
   */
  public Drawable getDrawable(Image bottle, boolean partial) {
    try {
      // Any failure ends in null. That includes a null file from getFile, which throws on
      // getCanonicalPath and is caught here.
      return Drawable.createFromPath(getFile(bottle, ValidateMode.fromBoolean(partial)).getCanonicalPath());
    } catch(Exception e) {
      return null;
    }
  }
  
  /**
   * @param bottle A file reference
   * @param partial If {@code true}, allow partial downloads to be registered as files
   * @return The opened local file, or {@code null} if unable to locate or download
   */
  public java.io.File getFile(File bottle, boolean partial) {
	  return getFile(bottle, ValidateMode.fromBoolean(partial));
  }
  
  /**
   * @param bottle A file reference
   * @param mode The mode to validate existing local file
   * @return The opened local file, or {@code null} if unable to locate or download
   */
  public java.io.File getFile(File bottle, ValidateMode mode) {
	  if(bottle == null) return null;
    final String subName = bottle.getLocalFilename();
    java.io.File ret = getLocalFile(subName);
    // A missing file, or an existing one that fails the mode's check, falls through to a download.
    // With Never, an existing file is returned unchecked.
    if((ret == null) || (mode.checkExisting() && !bottle.validate(ret, mode.checkFull()))) {
      // Same monitor as setUseRemote, so the flag cannot change while a download runs.
      synchronized(this) {
        // Cleared so a local file that failed validation is not returned when remote use is off.
        final java.io.File invalid = ret;
        ret = null;
        if(getUseRemote()) {
	        // Remove a local file that failed validation so a new one can be created in its place.
	        if(invalid != null) invalid.delete();
	        // Not local, download it
	        final java.io.File f = getNewLocalFile(subName);
	        ret = getRemoteFile(bottle.getRemoteFilename(), f);
	        // Only AlwaysPartial and Always re-check a fresh download, and always fully. A failing
	        // file is deleted so getLocalFile does not pick it up later.
	        if(mode.checkNew() && !bottle.validate(ret, true)) {
	        	if(ret != null) ret.delete();
	        	ret = null;
	        }
        }
      }
    }
	  return ret;
  }

  private final DatabaseHelper channelDb;
  
  /**
   * @param context Used for database operations
   * @param downloader Manager to handle background downloading
   * @param bottomStore First store to search and write to
   * @param stores Further stores, searched in the given order
   */
  public FileBottleManager(Context context, Downloader downloader, java.io.File bottomStore, java.io.File... stores) {
    super(downloader, bottomStore, stores);
    // Remote names are URI-encoded before download in getRemoteFile.
    this.encodeFilename = true;
    channelDb = new DatabaseHelper(context);
  }
  
  @Override
  public void close() {
    super.close();
    channelDb.close();
  }
  
  /**
   * Returns the document ids whose files were actually deleted.
   */
  public Set<String> deleteChannel(String channelName) {
    return channelDb.deleteFiles(channelName);
  }
  
  public boolean deleteFile(File bottle, String channelName) {
    // The row is removed by document id alone.
    channelDb.unregisterFileChannel(bottle.getId());
    return deleteFile(bottle.getLocalFilename());
  }
  
  public void fetchAsync(File bottle, String channelName) {
    if(bottle == null) return;
    // Nothing is queued when a fully valid local copy already exists.
    if(bottle.validate(getLocalFile(bottle.getLocalFilename()), true)) return;
    ConnectionManager.getInstance().push(new DownloadFileRunnable(bottle, channelName));
  }
  
  @Override
  protected String getLegacySaveFileName(String filename) {
    // The input is the current save name, so the legacy name is the base-36 form of the absolute
    // value of its hash; a hash of -71 gives "1z".
    return Integer.toString(Math.abs(filename.hashCode()), Character.MAX_RADIX);
  }

  public java.io.File getLocalFile(File bottle) {
    if (bottle == null) return null;

    final String subName = bottle.getLocalFilename();
    java.io.File ret = getLocalFile(subName);

    // Only the partial check is applied, unlike fetchAsync, which requires a full one.
    return bottle.validate(ret, false) ? ret : null;
  }

  @Override
  protected String getSaveFileName(String filename) {
    // For example, "a|b" is stored as "a-b".
    return filename.replace('|', '-');
  }
  
  private static class DatabaseHelper extends SQLiteOpenHelper {
    private static final String COL_CHANNEL = "channel";
    private static final String COL_DOCID = "docid";
    private static final String COL_FILENAME = "filename";
    private static final String DB_NAME = "filechannel.db";
    private static final int DB_VERSION = 2;
    private static final String TABLE = "files";

    public DatabaseHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
    }
    
    /**
     * Only files that exist and are writable are deleted and reported, but every row of the
     * channel is removed afterwards.
     */
    public Set<String> deleteFiles(String channelName) {
      Set<String> ret = new HashSet<String>();
      Cursor c = null;
      try {
        c = getReadableDatabase().query(TABLE, new String[]{COL_DOCID, COL_FILENAME},
            String.format("%s = ?", COL_CHANNEL), new String[]{channelName}, null, null, null);
        int docidIdx = c.getColumnIndex(COL_DOCID);
        int filenameIdx = c.getColumnIndex(COL_FILENAME);
        while(c.moveToNext()) {
          java.io.File f = new java.io.File(c.getString(filenameIdx));
          if(f.exists() && f.canWrite()) {
            f.delete();
            ret.add(c.getString(docidIdx));
          }
        }
      } finally {
        if(c != null) try { c.close(); } catch(Exception ignore) {}
      }
      // Runs after the read cursor is closed.
      getWritableDatabase().delete(TABLE, String.format("%s = ?", COL_CHANNEL), new String[]{channelName});
      return ret;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
      // A channel holds many files, so a row is keyed by its channel and document together.
      db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT, %s TEXT, PRIMARY KEY (%s, %s))",
          TABLE, COL_CHANNEL, COL_DOCID, COL_FILENAME, COL_CHANNEL, COL_DOCID));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Version 1 was keyed by the channel alone; its rows move to the new table.
      db.execSQL(String.format("ALTER TABLE %s RENAME TO %s_1", TABLE, TABLE));
      onCreate(db);
      db.execSQL(String.format("INSERT INTO %s SELECT * FROM %s_1", TABLE, TABLE));
      db.execSQL(String.format("DROP TABLE %s_1", TABLE));
    }
    
    public void registerFileChannel(String channelName, String docId, java.io.File file) {
      ContentValues cv = new ContentValues();
      cv.put(COL_CHANNEL, channelName);
      cv.put(COL_DOCID, docId);
      cv.put(COL_FILENAME, file.getAbsolutePath());
      // replace inserts the row or overwrites one that conflicts on the table's key.
      getWritableDatabase().replace(TABLE, null, cv);
    }
    
    public void unregisterFileChannel(String docId) {
      getWritableDatabase().delete(TABLE, String.format("%s = ?", COL_DOCID), new String[]{docId});
    }
  }
  
  private class DownloadFileRunnable implements Runnable {
    private final File bottle;
    private final String channel;
    
    public DownloadFileRunnable(File bottle, String channel) {
      this.bottle = bottle;
      this.channel = channel;
    }

    @Override
    public void run() {
      String localFileName = bottle.getLocalFilename();
      java.io.File ret = getLocalFile(localFileName);
      // A local file that fails validation, such as a partial one, is removed and fetched again.
      if(ret != null && !bottle.validate(ret, true)) {
        ret.delete();
        ret = null;
      }
      if(ret == null) {
        java.io.File newFile = getNewLocalFile(localFileName);
        // null when the file could not be created, for example because it already exists.
        // getNewLocalFile throws if no store is writable.
        if(newFile != null) {
          // Registered before the download starts so deleteChannel also finds a file that is still
          // incomplete.
          channelDb.registerFileChannel(channel, bottle.getId(), newFile);
          downloader.downloadFile(Uri.encode(bottle.getRemoteFilename()), bottle.length(), newFile);
        }
      }
    }
  }
  
  /**
   * Check on an existing file / on a fresh download: Never none/none, IfNew partial/none,
   * AlwaysPartial partial/full, Always full/full.
   */
  public enum ValidateMode {
	  Never,
	  IfNew,
	  AlwaysPartial,
	  Always;
	  
	  public static ValidateMode fromBoolean(boolean partial) {
		  // true maps to AlwaysPartial, false to IfNew.
		  return partial ? AlwaysPartial : IfNew;
	  }
	  
	  public boolean checkExisting() {
		  return this != Never;
	  }
	  
	  public boolean checkFull() {
		  switch(this) {
		  case Always: return true;
		  }
		  return false;
	  }
	  
	  public boolean checkNew() {
		  switch(this) {
		  case IfNew:
		  case Never: return false;
		  }
		  return true;
	  }
  }
}
