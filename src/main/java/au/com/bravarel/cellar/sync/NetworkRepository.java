/*
 * Uploads the bottles edited locally since the last sync to a remote endpoint, one channel at a
 * time, and hands the bottles the server returns to the target stores, reporting weighted progress
 * as it goes. sync claims the repository for the calling thread, collects modified bottles from
 * the mutable stores, and calls getUpdated to post them as JSON and stream the reply. The mutable
 * stores then resolve the result and the other sinks store it. Per-channel local and remote sync
 * times live in SharedPreferences and advance only when a channel's download succeeds. cancel
 * interrupts the claiming thread; a sync call made while another is running processes no channels
 * and returns false.
 */
package au.com.bravarel.cellar.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataStore;
import au.com.bravarel.cellar.data.IMutableDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.data.net.ProgressStringEntity;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.File;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.JSONArrayStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class NetworkRepository implements IRepository {

    /**
     * Weights are scaled so that sub-progress inside one part still maps to distinct integer
     * positions in the overall range.
     */
    private static final int SCALE = 1000;

    private static final int WEIGHT_SETUP = 1 * SCALE;
    private static final int WEIGHT_SEND = 10 * SCALE;
    private static final int WEIGHT_RECEIVE = 10 * SCALE;
    private static final int WEIGHT_STORE = 2 * SCALE;
    /**
     * Each channel spans 23000 units. For two channels beginPartial gets 46000, and each newPart
     * then moves the window forward by that part's weight.
     */
    private static final int WEIGHT_CHANNEL = WEIGHT_SETUP + WEIGHT_SEND + WEIGHT_RECEIVE + WEIGHT_STORE;

    /**
     * The second argument is the cutoff in whole seconds; getSyncUri divides the stored
     * milliseconds by 1000 before formatting.
     */
    private static final String ENDPOINT_SYNC = "%s?from=%d";

    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String GZIP = "gzip";
    private static final Header ENABLE_GZIP = new BasicHeader("Accept-Encoding", "gzip");
    private static final boolean TRY_GZIP = true;

    private static final String DEFAULT_CHANNEL = "main";

    /**
     * Prefixes joined to the channel name. The local time is the cutoff for collecting modified
     * bottles, and the remote time is the cutoff sent to the server.
     */
    private static final String LAST_SYNC_LOCAL = "last_sync_local:";
    private static final String LAST_SYNC_REMOTE = "last_sync_remote:";

    static final String TAG = "NetworkRepository";

    private final SharedPreferences persistent;
    private final Uri endpoint;
    private final HttpClient httpClient;
    /**
     * The thread that claimed the current sync, or null when idle; it is read and written only
     * under this object's lock.
     */
    private Thread running = null;
    /**
     * Volatile so that cancel can test it before taking the lock.
     */
    private volatile boolean cancel = false;
    /**
     * Set at the start of each channel and written as both sync times if that channel's download
     * succeeds.
     */
    private long syncStarted;

    private NetworkHelper authenticationHelper;
    private Catalogue catalogue;
    private FileBottleManager fileManager;

    /**
     * Null means every channel counts as mutable; after the first addMutableChannel call, only the
     * listed channels do.
     */
    private List<String> mutableChannels = null;

    /**
     * The preferences file is named after the endpoint host, so repositories for different hosts
     * keep separate sync times.
     */
    public NetworkRepository(final Context context, final Uri endpoint) {
        this(context.getSharedPreferences(endpoint.getHost(), Context.MODE_PRIVATE), endpoint);
    }

    // Sync

    @Override
    public boolean sync(final Progress progress, final IDataStore... targets) {
        // Null channels make the other overload fall back to the default channel.
        return sync(null, progress, targets);
    }

    public NetworkRepository(final SharedPreferences persistent, final Uri endpoint) {
        this.persistent = persistent;
        // Every request path sits below "v2/sync" appended to the supplied endpoint.
        this.endpoint = Uri.withAppendedPath(endpoint, "v2/sync");
        httpClient = AndroidHttpClient.newInstance("Cellar");
    }

    @Override
    public boolean sync(Collection<String> channels, Progress progress, final IDataStore... targets) {
        progress = progress == null ? Progress.IGNORE : progress;
        channels = channels == null || channels.size() <= 0 ? Collections.singleton(DEFAULT_CHANNEL) : channels;

        boolean result = false;
        final Collection<IDataSink> otherStores = new ArrayList<IDataSink>(targets.length);
        final Collection<IMutableDataSource> mutableStores = new ArrayList<IMutableDataSource>(targets.length);

        boolean started;

        synchronized (this) {
            if (running == null) {
                running = Thread.currentThread();
                cancel = false;
                started = true;
            } else {
                Log.e(TAG, "Sync already in progress");
                // Emptying the channel set makes the loop do nothing, so a refused call still
                // starts and ends a zero-sized partial progress and returns false because started
                // is false.
                channels = Collections.emptySet();
                started = false;
            }
        }

        // A store that implements both interfaces goes only into mutableStores, so it is resolved
        // rather than given putAll.
        for (final IDataStore store : targets) {
            if (store instanceof IMutableDataSource) {
                mutableStores.add((IMutableDataSource) store);
            } else if (store instanceof IDataSink) {
                otherStores.add((IDataSink) store);
            }
        }

        progress.beginPartial(channels.size() * WEIGHT_CHANNEL);
        try {
            boolean completed = true;
            for (final String channel : channels) {
                // A second early, as local edit times are whole seconds and both cutoffs are strict.
                syncStarted = System.currentTimeMillis() - 1000;
                progress.newPart(WEIGHT_SETUP);
                progress.begin(1);
                final Collection<Bottle> modified;
                // Nothing is uploaded for a channel that is not mutable, or when no mutable store
                // was passed.
                if (!isMutable(channel) || mutableStores.isEmpty()) {
                    modified = Collections.emptyList();
                } else if (mutableStores.size() == 1) {
                    modified = mutableStores.iterator().next().getModified(getLastSync(channel, false), channel);
                } else {
                    // With several mutable stores the results are merged into a set, so a bottle
                    // reported by more than one store is sent once, as judged by Bottle's
                    // equality.
                    modified = new HashSet<Bottle>();
                    for (final IMutableDataSource mutableStore : mutableStores) {
                        modified.addAll(mutableStore.getModified(getLastSync(channel, false), channel));
                    }
                }
                progress.end(true, channel);
                // A null result means a non-200 reply or a parse failure. The remaining channels
                // are skipped and the call returns false.
                final Collection<Bottle> updated = getUpdated(progress, channel, modified);
                if (updated == null) {
                    completed = false;
                    break;
                }
                progress.newPart(WEIGHT_STORE);
                progress.begin(1);
                for (final IMutableDataSource mutableStore : mutableStores) {
                    mutableStore.resolveSynchronized(updated, channel);
                }
                for (final IDataSink otherStore : otherStores) {
                    otherStore.putAll(updated);
                }
                progress.end(true, channel);
            }
            result = completed && started;
        } catch (Exception e) {
            progress.reportError(e);
            result = false;
        }

        synchronized (this) {
            progress.endPartial(result, channels);
            // Only the call that claimed the sync may release it
            if (started) {
                running = null;
            }
        }
        return result;
    }

    /**
     * Returns the parsed bottles, or null when the status is not 200 or reading the response
     * failed.
     */
    private ArrayList<Bottle> getUpdated(final Progress progress, final String channel, final Collection<Bottle> modified)
            throws IOException {
        ArrayList<Bottle> converted = null;
        // Get updated from server
        progress.newPart(WEIGHT_SEND);
        final HttpPost request = new HttpPost();
        if (TRY_GZIP) {
            request.addHeader(ENABLE_GZIP);
        }
        // With no stored remote time the cutoff is omitted, so the server is asked for the whole
        // channel.
        request.setURI(getSyncUri(channel, getLastSync(channel, true)));
        final String content = JSONValue.toJSONString(new ArrayList<Bottle>(modified));
        if (authenticationHelper != null) {
            // The authentication helper receives the same JSON body that is set as the entity
            // below.
            authenticationHelper.authenticate(request, content);
        }
        try {
            request.setEntity(new ProgressStringEntity(content, progress));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding", e);
        }
        final HttpResponse response = httpClient.execute(request);
        if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
            progress.end(true, channel);
            progress.newPart(WEIGHT_RECEIVE);
            boolean success = false;
            final HttpEntity entity = response.getEntity();
            // The length is -1 when the server does not state it, which selects the indeterminate
            // branch.
            final int contentLength = (int) entity.getContentLength();
            final boolean length = contentLength >= 0;
            if (length) {
                progress.begin(contentLength);
            } else {
                progress.begin(1); // Indeterminate mode
            }
            JSONArrayStream array = null;
            try {
                InputStream stream = entity.getContent();
                boolean compressed = false;
                final Header[] encodings = response.getHeaders(CONTENT_ENCODING);
                for (Header header : encodings) {
                    // Each gzip Content-Encoding header wraps the stream in a decompressor.
                    if (GZIP.equals(header.getValue())) {
                        stream = new GZIPInputStream(stream);
                        compressed = true;
                    }
                }
                array = new JSONArrayStream(stream);
                converted = new ArrayList<Bottle>();
                for (final JSONObject json : array) {
                    final Bottle bottle = new Bottle(json);
                    converted.add(bottle);
                    if (catalogue != null && catalogue.isFileType(bottle.getType())) {
                        // Bottles of a file type start an asynchronous fetch. catalogue is
                        // non-null only after setFileAssistants, which also sets fileManager.
                        fileManager.fetchAsync(catalogue.taste(File.class, bottle), channel);
                    }
                    // Byte progress is skipped for compressed replies, because getBytesRead counts
                    // decompressed bytes while contentLength is the compressed size.
                    if (length && !compressed) {
                        progress.reportProgress((int) array.getBytesRead());
                    }
                }
                success = true;
            } catch (Exception e) {
                progress.reportError(e);
                success = false;
                converted = null;
            } finally {
                if (array != null) {
                    try {
                        array.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            progress.end(success, channel);
            if (success) { // Only update sync times if whole operation succeeded
                if (isMutable(channel)) {
                    // The local time advances only for mutable channels; the remote time always
                    // advances. Both get syncStarted, not the finish time.
                    persistent.edit().putLong(LAST_SYNC_LOCAL + channel, syncStarted).commit();
                }
                persistent.edit().putLong(LAST_SYNC_REMOTE + channel, syncStarted).commit();
            }

        } else {
            // On a non-200 reply the status and body are only logged, and converted stays null.
            CL.d(response.getStatusLine());
            CL.d(EntityUtils.toString(response.getEntity()));
            progress.end(false, channel);
        }
        return converted;
    }

    private URI getSyncUri(final String channel, final Date since) {
        // For example, a stored time of 1500000000000 ms is formatted as from=1500000000.
        final Uri location = since == null ? Uri.withAppendedPath(endpoint, channel) : Uri.withAppendedPath(endpoint,
                String.format(Locale.ENGLISH, ENDPOINT_SYNC, channel, since.getTime() / 1000));
        try {
            return new URI(location.toString());
        } catch (URISyntaxException e) {
            // A malformed location yields a null URI instead of an exception.
            return null;
        }
    }

    private boolean isMutable(String channel) {
        // Every channel is mutable until a mutable channel has been registered.
        return mutableChannels == null ? true : mutableChannels.contains(channel);
    }

    /**
     * Synchronized so that the list's creation and additions cannot interleave; it returns this
     * for chaining.
     */
    public synchronized NetworkRepository addMutableChannel(String channel) {
        if (mutableChannels == null)
            mutableChannels = new ArrayList<String>(1);
        mutableChannels.add(channel);
        return this;
    }

    @Override
    public boolean cancel() {
        // Returns early if a cancel was already issued; the flag is cleared when the next sync
        // claims the repository.
        if (cancel) {
            return false;
        }
        synchronized (this) {
            if (running != null) {
                // Interrupts the thread that claimed the sync; the method returns false when no
                // sync is running.
                running.interrupt();
                cancel = true;
                return true;
            }
        }
        return false;
    }

    public Date getLastSync(String channel, boolean remote) {
        // Long.MIN_VALUE serves as the marker for a channel that has never been synced and yields
        // null.
        long sync = persistent.getLong((remote ? LAST_SYNC_REMOTE : LAST_SYNC_LOCAL) + channel, Long.MIN_VALUE);
        return sync != Long.MIN_VALUE ? new Date(sync) : null;
    }

    @Override
    public boolean hasSynced() {
        // Only the default channel's remote time is consulted.
        return getLastSync(DEFAULT_CHANNEL, true) != null;
    }

    // Updating

    @Override
    public synchronized boolean isUpdating() {
        // True while any thread holds the sync claim.
        return running != null;
    }

    public synchronized Thread isUpdatingThread() {
        return running;
    }

    // Configuration

    public NetworkRepository setFileAssistants(FileBottleManager fileManager, Catalogue catalogue) {
        // A null catalogue is replaced by a new Catalogue, so the file-type check in getUpdated
        // still runs; fileManager must then be non-null if any file bottles arrive.
        this.catalogue = catalogue == null ? new Catalogue() : catalogue;
        this.fileManager = fileManager;
        return this;
    }

    public NetworkRepository setNetworkAuthentication(NetworkHelper helper) {
        this.authenticationHelper = helper;
        return this;
    }

}
