package au.com.bravarel.cellar.sync;

import java.util.Date;

/**
 * Details of a file in a list of files to download for a repository sync
 */
public class FileListEntry {
    /**
     * The channel the file belongs to or null if it doesn't belong to a channel
     */
    public final String channel;
    /**
     * Filename of the file to download
     */
    public final String filename;
    /**
     * Date of the file's contents
     */
    public final Date date;
    /**
     * {@link #date} in seconds since the epoch
     */
    public final int dateSeconds;
    /**
     * Download size in kB
     */
    public final int size;

    public FileListEntry(String channel, String filename, Date date, int size) {
        this.channel = channel;
        this.filename = filename;
        this.date = date;
        // Whole seconds, truncated: a date of 90,061,500 ms gives 90,061. FileRepository sorts
        // entries by this value.
        dateSeconds = (int)(date.getTime() / 1000);
        this.size = size;
    }

    /**
     * @return The date of this file's contents formatted in the correct format for the repository
     */
    public String dateString() {
        // Uses the repository's UTC yyyy-MM-dd format, so this string is what gets stored as the
        // channel's last update date.
        return FileRepository.formatRepoDate(date);
    }

    @Override
    public String toString() {
        return String.format("[Channel: %s, Filename: %s, Date: %s, Size: %d]",
                channel == null ? "<null>" : channel, filename, dateString(), size);
    }
}
