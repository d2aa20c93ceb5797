package au.com.bravarel.cellar.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataStore;
import au.com.bravarel.cellar.types.Bottle;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Copies items from the legacy SQLite database into the local database (if the old database
 * exists)
 */
public class LegacySQLite implements IRepository {
    private static final int BUFFER_SIZE = 25;
    /**
     * Rows read per LIMIT query. For example, 600 rows are read at offsets 0, 250 and 500.
     */
    private static final int QUERY_SIZE = 250;

    private final File oldDb;
    private final int initialOffset;
    /**
     * Start of the page being read, so a later instance can resume by passing it as initialOffset.
     */
    private int lastOffset = 0;

    private volatile boolean running = false;

    /**
     * Creates a new legacy SQLite repository handler
     * @param context Local context
     * @param oldDbName The name of the old database file
     * @param initialOffset The offset to start reading from the database
     */
    public LegacySQLite(Context context, String oldDbName, int initialOffset) {
        oldDb = context.getDatabasePath(oldDbName);
        this.initialOffset = initialOffset;
    }

    /**
     * Creates a new legacy SQLite repository handler
     * @param context Local context
     * @param oldDbName The name of the old database file
     */
    public LegacySQLite(Context context, String oldDbName) {
        this(context, oldDbName, 0);
    }

    @Override
    public synchronized boolean sync(Progress progress, IDataStore... dataStores) {
        if (dataStores.length != 1 || !(dataStores[0] instanceof IDataSink)) {
            throw new UnsupportedOperationException(
                    "Legacy SQLite only supports a single data sink");
        }
        IDataSink dataSink = (IDataSink)dataStores[0];
        if (progress == null) {
            progress = Progress.IGNORE;
        }
        boolean result = false;
        if (!hasSynced()) {
            running = true;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(oldDb.getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                cursor = db.query("documents", new String[]{"content"},
                        null, null, null, null, null);
                int len = cursor.getCount();
                // This cursor is only needed for the row count. The loop closes the current cursor
                // again before each page.
                cursor.close();
                progress.begin(len);
                Bottle[] documentBuffer = new Bottle[BUFFER_SIZE];
                // wrap the document buffer in a list to avoid doing it for every batch
                List<Bottle> documents = Arrays.asList(documentBuffer);
                int bottlesRead = 0;
                // read the rows in chunks of QUERY_SIZE
                int offset = initialOffset;
                while (offset < len && running) {
                    cursor.close();
                    lastOffset = offset;
                    cursor = db.rawQuery(
                            String.format("SELECT content from documents LIMIT %d,%d",
                                    offset, QUERY_SIZE), null);
                    while (cursor.moveToNext() && running) {
                        Bottle bottle = new Bottle(cursor.getString(0));
                        // Drops rows that parse as valid and are marked for deletion.
                        if (bottle.isValid() && bottle.shouldDelete()) {
                            continue;
                        }
                        documentBuffer[bottlesRead] = bottle;
                        if (++bottlesRead == BUFFER_SIZE) {
                            dataSink.putAll(documents);
                            System.gc();
                            // Progress counts rows: the page start plus the cursor position.
                            progress.reportProgress(offset + cursor.getPosition());
                            Thread.yield();
                            bottlesRead = 0;
                        }
                        if (Thread.interrupted()) {
                            // An interrupt ends the copy after this row. The partial buffer is
                            // still flushed below.
                            running = false;
                        }
                    }
                    offset += QUERY_SIZE;
                }
                if (bottlesRead > 0) {
                    dataSink.putAll(documents.subList(0, bottlesRead));
                }
            } catch (Exception e) {
                // Any failure stops the copy and leaves the old database in place, so hasSynced
                // stays false.
                running = false;
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
            // Still true only if every page was read with no interrupt, cancel or error. Only then
            // is the old database removed.
            if (running) {
                progress.end(true, null);
                deleteDb();
                running = false;
                result = true;
            }

        }
        return result;
    }

    /**
     * Syncing by channel is not supported; an {@link UnsupportedOperationException} is always
     * thrown.
     */
    @Override
    public synchronized boolean sync(Collection<String> channels,
                                     Progress progress, IDataStore... dataStores) {
        // the old database holds no channel info to select a subset by
        throw new UnsupportedOperationException("Legacy SQLite does not support updating based on channel");
    }

    @Override
    public boolean cancel() {
        if (running) {
            // The flag is checked between rows, so the copy stops after the current row.
            running = false;
            return true;
        }
        return false;
    }

    /**
     * Returns true if no old database file exists, indicating that the update has been performed
     * or is otherwise unnecessary.
     */
    @Override
    public boolean hasSynced() {
        return !oldDb.exists();
    }

    @Override
    public boolean isUpdating() {
        return running;
    }

    /**
     * Removes the old database file, indicating to {@link #hasSynced()} that it has been synced and
     * freeing up storage space
     */
    public void deleteDb() {
        oldDb.delete();
    }

    /**
     * Gets the last offset read
     * @return The offset of the last offset read
     */
    public int getLastOffset() {
        return lastOffset;
    }
}
