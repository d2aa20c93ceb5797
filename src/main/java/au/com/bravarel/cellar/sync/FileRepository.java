package au.com.bravarel.cellar.sync;

import android.content.Context;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataStore;
import au.com.bravarel.cellar.files.ConnectionManager;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.files.FileManager;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.JSONArrayStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Downloads and unpacks files from the file repository to update a data sink.
 */
public class FileRepository implements IRepository, Comparator<FileListEntry> {
    /**
     * Holds a yyyy-MM-dd last update date. There is one in the files directory for all channels
     * and one in each channel's subdirectory.
     */
    private static final String LAST_UPDATED = "lastupdated.date";
    private static final int SECONDS_IN_DAY = 86400;
    private static final long MILLISECONDS_IN_DAY = 86400000L;
    /**
     * Number of bottles handed to the data sink in each putAll call.
     */
    private static final int BUFFER_SIZE = 25;
    private static final boolean USE_METADATA = true;
    private static final boolean USE_GZIP = true;
    private static final boolean DEFAULT_IGNORE_FILES = false;

    public static final String BATCH = "batch" + File.separatorChar;
    public static final String UPDATE = "update" + File.separatorChar;
    private static final String CURRENT_DATE = UPDATE + "current.date";
    /**
     * Formats repository file names and parses stored update dates. It is set to UTC below so that
     * a formatted day matches the day count taken from epoch milliseconds.
     */
    public static final SimpleDateFormat REPO_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd");

    static {
        REPO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private volatile boolean canceled = false;
    private volatile boolean updating = false;
    private volatile Thread running = null;
    private volatile Thread background = null;
    private final FileManager fileManager;
    private final File filesDir;
    private final Catalogue catalogue;
    private final FileBottleManager fileBottleManager;
    private final boolean ignoreFiles;
    private final Object lock = new Object();

    /**
     * Create a file repository
     * @param context Context for writing files to local storage
     * @param fileManager Handles fetching files
     * @param catalogue Catalogue object for deserialising Bottle objects
     * @param fileBottleManager Handles downloading files referenced by db entries
     */
    public FileRepository(Context context, FileManager fileManager,
                          Catalogue catalogue, FileBottleManager fileBottleManager) {
        this(context, fileManager, catalogue, fileBottleManager, DEFAULT_IGNORE_FILES);
    }

    public FileRepository(Context context, FileManager fileManager,
                          Catalogue catalogue, FileBottleManager fileBottleManager,
                          boolean ignoreFiles) {
        this.fileManager = fileManager;
        filesDir = context.getFilesDir();
        this.catalogue = catalogue;
        this.fileBottleManager = fileBottleManager;
        this.ignoreFiles = ignoreFiles;
    }

    /**
     * Get the date of the last update. The time of day portion is undefined
     * @return The date of the last update or null if no updates have taken place
     */
    public Date getLastUpdate() {
        Date lastUpdate = null;
        // first look at the overall update file
        File lastUpdated = new File(filesDir, LAST_UPDATED);
        if (lastUpdated.exists()) {
            lastUpdate = dateFromFile(lastUpdated);
        }
        // now look in channels
        for (File f : filesDir.listFiles()) {
            if (f.isDirectory()) {
                lastUpdated = new File(f, LAST_UPDATED);
                if (lastUpdated.exists()) {
                    Date thisDate = dateFromFile(lastUpdated);
                    // Keeps the latest date seen. On a tie, the channel's date replaces the
                    // earlier one.
                    if (lastUpdate == null || !lastUpdate.after(thisDate)) {
                        lastUpdate = thisDate;
                    }
                }
            }
        }
        return lastUpdate;
    }

    /**
     * Get the date of the last update for a channel. The time of day portion is undefined.
     * Returns the overall update if no update for the specified channel exists.
     * @param channel The channel identifier
     * @return The date of the last update or null if no updates have taken place
     */
    public Date getLastUpdate(String channel) {
        File lastUpdated = getLastUpdateFile(channel);

        if (!lastUpdated.exists()) {
            // With no channel file, falls back to the overall date. If neither file exists the
            // result is null, and the caller then fetches the full batch file.
            lastUpdated = getLastUpdateFile(null);
        }
        return dateFromFile(lastUpdated);
    }

    @Override
    public boolean sync(Progress progress, IDataStore... dataStores) {
        return sync(null, progress, dataStores);
    }

    /**
     * Get the date of the LAST_UPDATED file
     * @param lastUpdated LAST_UPDATED file
     * @return A date representing the date in the file
     */
    private Date dateFromFile(File lastUpdated) {
        Date result = null;
        BufferedReader reader = null;
        try {
            // Any failure leaves the result null, including a missing file, an empty first line or
            // an unparseable date. Dates parsed here are midnight UTC.
            reader = new BufferedReader(new FileReader(lastUpdated));
            synchronized (REPO_DATE_FORMAT) {
                result = REPO_DATE_FORMAT.parse(reader.readLine());
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Get a file object representing the file the update date for a channel should be stored in.
     * The file may not exist.
     * @param channel The channel or null for all
     * @return A file object representing where the update date for this channel should be stored
     */
    private File getLastUpdateFile(String channel) {
        File dir = (channel == null) ? filesDir : new File(filesDir, channel);
        return new File(dir, LAST_UPDATED);
    }

    static String formatRepoDate(Date date) {
        synchronized (REPO_DATE_FORMAT) {
            return REPO_DATE_FORMAT.format(date);
        }
    }

    /**
     * Compares entries by date
     */
    @Override
    public int compare(FileListEntry f1, FileListEntry f2) {
        // Sorts ascending by date, so a sorted list applies the oldest file first.
        return f1.dateSeconds - f2.dateSeconds;
    }

    /**
     * Returns the size of a file in kB as read from its metadata file
     * @param filename The metadata file being inspected
     * @param defaultLength The default length to return in kB in case we can't get the file size
     * @return The size of the file described by the metadata
     */
    private int getLengthFromMetadata(String filename, int defaultLength) {
        if (USE_METADATA) {
            File file = fileManager.getFile(filename);
            if (file != null) {
                Reader reader = null;
                try {
                    reader = new FileReader(file);
                    // make sure we always download something
                    int length = Math.max((int)(((Long)((JSONObject) JSONValue.parse(reader))
                            .get("document_download_size")).longValue() / 1024), 1);
                    // delete the metadata file now it's been read
                    file.delete();
                    defaultLength = length;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return defaultLength;
    }

    /**
     * Gets the list of files that need to be fetched to bring the database up to the current date
     * @param channels List of channels to get files for or null for all channels
     * @return The list of files that need to be fetched (in reverse chronological order) to bring
     * the database up to date or null on error
     */
    private List<FileListEntry> listFilesRequired(Collection<String> channels) {
        // First we need to know what the latest version of the data is
        if (channels == null) {
            // A single null entry stands for the paths outside any channel, with an empty prefix.
            channels = Collections.singletonList((String)null);
        }
        String prefix;
        List<FileListEntry> result = new ArrayList<FileListEntry>();
        for (String channel : channels) {
            prefix = channel == null ? "" : channel + File.separatorChar;
            File currentFile = fileManager.getFile(prefix + CURRENT_DATE);
            if (currentFile == null) {
                // A missing current date for any channel aborts the whole list, dropping entries
                // already built for other channels.
                return null;
            }
            Date current = dateFromFile(currentFile);
            // The current date file is used up once it has been read.
            currentFile.delete();
            if (current == null) {
                return null;
            }

            Date last = getLastUpdate(channel);

            // Updates are fetched in batches going back from the current date. Where the
            // remaining range allows it a 30 day (".30") or 5 day (".5") update is used on days
            // divisible by 30 or 5, otherwise the single day update.

            String filename;
            int fileLength;
            String typePart;
            int daysInBatch;
            // Each name is a template with two %s slots. Filling them with ".metadata" and ""
            // gives the metadata file; "" and ".gz" gives the data file.
            if (last == null) {
                // no update, download the full batch file
                filename = String.format("%s%s%s%%s.json%%s", prefix, BATCH,
                        formatRepoDate(current));
                // If we're able to do so fetch a size from the repo's metadata file
                fileLength = getLengthFromMetadata(String.format(filename, ".metadata", ""),
                        60 * SECONDS_IN_DAY);
                if (fileLength > 0) {
                    result.add(new FileListEntry(channel,
                            String.format(filename, "", ".gz"), current, fileLength));
                }
            } else {
                // Example: current at day 60 and last at day 20 gives a ".30" file at day 60 (back
                // to day 30), a ".5" at day 30 (to 25) and a ".5" at day 25 (to 20), then stops.
                // Entries are added newest first.
                long currTime = current.getTime();
                long lastTime = last.getTime();
                long batchStop;

                // Batches go back in time only
                while (currTime > lastTime) {
                    // Whole days since the epoch. This is exact because stored dates are midnight
                    // UTC.
                    daysInBatch = (int)(currTime / MILLISECONDS_IN_DAY);
                    if (daysInBatch % 30 == 0 && currTime - lastTime >= 30 * MILLISECONDS_IN_DAY) {
                        typePart = ".30";
                        daysInBatch = 30;
                    } else if (daysInBatch % 5 == 0
                            && currTime - lastTime >= 5 * MILLISECONDS_IN_DAY) {
                        typePart = ".5";
                        daysInBatch = 5;
                    } else {
                        typePart = "";
                        daysInBatch = 1;
                    }
                    // The step back equals the span just covered, so batches never overlap and the
                    // loop ends once the last update is reached.
                    batchStop = daysInBatch * MILLISECONDS_IN_DAY;
                    Date thisDate = new Date(currTime);
                    filename = String.format("%s%s%s%s%%s.json%%s", prefix, UPDATE,
                            formatRepoDate(thisDate), typePart);
                    // If we're able to do so fetch a size from the repo's metadata file
                    fileLength = getLengthFromMetadata(String.format(filename, ".metadata", ""),
                            daysInBatch * 60 * 60 * 24);
                    if (fileLength > 0) {
                        result.add(new FileListEntry(channel,
                                String.format(filename, "", ".gz"), thisDate, fileLength));
                    }
                    currTime -= batchStop;
                }
            }
        }
        return result;
    }

    /**
     * Writes the last updated date to local storage in the correct format
     * @param channel The channel whose date to write or null for the default files directory
     * @param date The date
     */
    private void setLastUpdated(String channel, String date) {
        File lastUpdated;
        FileWriter writer = null;
        try {
            File dir = channel == null ? filesDir : new File(filesDir, channel);
            // Creates the channel directory when the first update is written for it.
            dir.mkdirs();
            lastUpdated = new File(dir, LAST_UPDATED);
            writer = new FileWriter(lastUpdated);
            writer.write(date);
        } catch (IOException e) {
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Syncs the database with the contents of a given file
     * @param progress Progress reporter
     * @param dataSink Data sink to sync to
     * @param file File to sync
     * @param channel The channel the file belongs to
     * @return true on success, false on error or cancel
     */
    private boolean syncFile(Progress progress,
                             IDataSink dataSink, File file, String channel) {
        boolean result = false;
        JSONArrayStream i = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            i = new JSONArrayStream(
                    new BufferedInputStream(new GZIPInputStream(fileInputStream), 4096));
            // Progress is measured in compressed bytes: the file length minus the bytes still
            // available from the stream.
            int fileLength = (int)file.length();
            progress.begin(fileLength);
            Bottle[] documentBuffer = new Bottle[BUFFER_SIZE];
            // wrap the document buffer in a list to avoid doing it for every batch
            List<Bottle> documents = Arrays.asList(documentBuffer);
            int bottlesRead = 0;
            while (!canceled && i.hasNext()) {
                Bottle bottle = new Bottle(i.next());
                if (bottle.shouldDelete()) {
                    // A file bottle has its local file removed before the record goes, unless
                    // files are ignored.
                    if (!ignoreFiles && catalogue.isFileType(bottle.getType())) {
                        // need the full object to clean up the file
                        bottle = catalogue.taste(bottle);
                        if (bottle instanceof au.com.bravarel.cellar.types.File) {
                            fileBottleManager.deleteFile(
                                    (au.com.bravarel.cellar.types.File)bottle, channel);
                        }
                    }
                    // Removals reach the sink at once, ahead of any puts still waiting in the
                    // buffer.
                    dataSink.remove(bottle.getId());
                    continue;
                } else {
                    if (!ignoreFiles && catalogue.isFileType(bottle.getType())) {
                        bottle = catalogue.taste(bottle);
                        if (bottle instanceof au.com.bravarel.cellar.types.File) {
                            fileBottleManager.fetchAsync(
                                    (au.com.bravarel.cellar.types.File) bottle, channel);
                        }
                    }
                    documentBuffer[bottlesRead] = bottle;
                    if (++bottlesRead == BUFFER_SIZE) {
                        dataSink.putAll(documents);
                        System.gc();
                        // wait for the connection manager's queue to empty so pending file
                        // saves don't build up
                        ConnectionManager.getInstance().waitForEmpty();
                        bottlesRead = 0;
                        progress.reportProgress(fileLength - fileInputStream.available());
                    }
                }
                canceled |= i.wasInterrupted;
            }
            // Flushes the remainder even after a cancel, so bottles already read are still stored.
            if (bottlesRead > 0) {
                dataSink.putAll(documents.subList(0, bottlesRead));
            }
            // Only a run that reached the end of the stream counts as success.
            if (!canceled) {
                // we've finished this file
                progress.end(true, channel);
                result = true;
            }
        } catch (Exception e) {
            progress.reportError(e);
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (Exception e) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    @Override
    public boolean sync(Collection<String> channels,
                        Progress progress, IDataStore... dataStores) {
        if (dataStores.length != 1 || !(dataStores[0] instanceof IDataSink)) {
            throw new UnsupportedOperationException("File sync only supports a single data sink");
        }
        IDataSink dataSink = (IDataSink)dataStores[0];
        // Serialises syncs. running records this thread so that cancel can interrupt it.
        boolean result = false;
        synchronized (lock) {
            try {
                running = Thread.currentThread();
                // Clears any cancel left over from an earlier run.
                canceled = false;
                updating = true;
                if (progress == null) {
                    progress = Progress.IGNORE;
                }
                List<FileListEntry> files = listFilesRequired(channels);
                if (files == null) {
                    progress.reportError(
                            new FileNotFoundException("Could not get current date"));
                } else {
                    result = syncFileList(progress, dataSink, files, channels);
                }
            } finally {
                updating = false;
                running = null;
            }
        }
        return result;
    }

    /**
     * Sync files in a list of files and set the appropriate lastupdated date on success
     * @param progress Progress reporting callback
     * @param dataSink Sink for updates
     * @param files The list of files
     * @param channels The list of updated channels
     * @return true on success
     */
    private boolean syncFileList(Progress progress,
                                 IDataSink dataSink, List<FileListEntry> files,
                                 Collection<String> channels) {
        boolean result = true;
        File file;
        int listLen = files.size();
        if (listLen == 1) {
            // a single file is reported as a normal rather than a partial update
            FileListEntry f = files.get(0);
            file = fileManager.getFile(f.filename);
            if (file != null) {
                result = syncFile(progress, dataSink, file, f.channel);
                if (result) {
                    file.delete();
                    setLastUpdated(f.channel, f.dateString());
                }
            } else {
                progress.reportError(new FileNotFoundException());
                result = false;
            }

        } else if (listLen > 0) {
            int totalSize = 0;
            for (FileListEntry entry : files) {
                totalSize += entry.size;
            }
            File parent;
            // Sorts the list in place, oldest first across all channels, so each channel's stored
            // date only moves forward.
            Collections.sort(files, this);
            progress.beginPartial(totalSize);
            FileListEntry item;
            int i = 0;
            while (i < listLen && result) {
                item = files.get(i);
                progress.newPart(item.size);
                file = fileManager.getFile(item.filename);
                // Only one preload runs at a time. PreloadRunnable clears background when its
                // fetch ends.
                if (background == null && i + 1 < listLen) {
                    // fetch the next file in the background to make the transition smoother
                    background = new Thread(
                            new PreloadRunnable(files.get(i + 1).filename));
                    background.setPriority(Thread.MAX_PRIORITY);
                    background.start();
                }
                if (file == null) {
                    result = false;
                } else {
                    parent = file.getParentFile();
                    // remove any other files left in the batch directory
                    if (parent.getPath().endsWith("batch")) {
                        for (File f : parent.listFiles()) {
                            if (!f.equals(file)) {
                                f.delete();
                            }
                        }
                    }
                    result &= syncFile(progress, dataSink, file, item.channel);
                    // Deleted whether or not its sync succeeded.
                    file.delete();
                    System.gc();
                }
                // Thread.interrupted clears the interrupt flag as it reads it.
                if (canceled || Thread.interrupted()) {
                    result = false;
                    break;
                } else if (result) {
                    // The date is written after each file, so an interrupted run resumes after the
                    // last file that was fully applied.
                    setLastUpdated(item.channel, item.dateString());
                }
                i++;
            }
            progress.endPartial(result, channels);
        } else {
            // nothing to fetch - end progress reporting anyway
            progress.end(false, null);
        }
        return result;
    }

    @Override
    public boolean cancel() {
        // Closes the file manager on every call, even when already canceled.
        fileManager.close();
        if (canceled) {
            // already canceled
            return false;
        }
        Thread running = this.running;
        if (running != null) {
            running.interrupt();
            canceled = true;
        }
        Thread background = this.background;
        if (background != null) {
            background.interrupt();
            canceled = true;
        }
        // True only when this call interrupted a sync or preload thread.
        return canceled;
    }

    @Override
    public boolean hasSynced() {
        // Any last update file, overall or in a channel subdirectory, counts as synced.
        if (new File(filesDir, LAST_UPDATED).exists()) {
            return true;
        }
        for (File f : filesDir.listFiles()) {
            if (f.isDirectory() && new File(f, LAST_UPDATED).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUpdating() {
        return updating;
    }

    /**
     * Deletes a channel from the local database and deletes all associated files.
     * @param channel Channel to delete
     * @param dataStore Datastore to update
     */
    public void removeChannel(String channel, IDataSink dataStore) {
        Set<String> fileIDs = fileBottleManager.deleteChannel(channel);
        // With the channel file gone, the channel's next sync uses the overall date, or the full
        // batch file if there is none.
        getLastUpdateFile(channel).delete();
        if (fileIDs != null && dataStore != null) {
            for (String id : fileIDs) {
                dataStore.remove(id);
            }
        }
    }

    /**
     * Class for getting files required in the next round of updates
     */
    private class PreloadRunnable implements Runnable {
        private final String filename;

        public PreloadRunnable(String filename) {
            this.filename = filename;
        }

        @Override
        public void run() {
            fileManager.getFile(filename);
            // Lets syncFileList start the next preload.
            background = null;
        }
    }
}
