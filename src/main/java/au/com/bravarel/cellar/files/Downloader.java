package au.com.bravarel.cellar.files;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Download files from the web and handle persistence across restarts.
 * When downloading large files (> 11 MB), Download Manager is used.
 */
public class Downloader {
	private static final String DEFAULT_SEPARATOR = "/";
	private static final int BUFFER_SIZE = 1024;
	/**
	 * 11 * 1024 = 11,264 bytes; known sizes below this are fetched directly without recorded
	 * progress.
	 */
	protected static final long TINY_SIZE_CUTOFF = 11 * BUFFER_SIZE;
	/**
	 * 11 * 1024 * 1024 = 11,534,336 bytes; larger files go to DownloadManager.
	 */
	protected static final long LARGE_SIZE_CUTOFF = 11 * 1024 * BUFFER_SIZE;
	private static final boolean ALLOW_APPEND = true;
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Retry waits in milliseconds: 30 s after a counted failure, 120 s for the uncounted socket
	 * retry.
	 */
	private static final long RETRY_TIME_FAIL = 30000;
	private static final long RETRY_TIME_INTERRUPTED = 120000;
	
	private final Context context;
	private final String objectName;
	
	/** Initial portion of the path prepended to supplied download URLs (ends with a separator unless empty). */
	protected String prefix;
	
	private boolean receiverRegistered = false;
	/**
	 * On each DownloadManager completion broadcast, every DownloadManager entry for this
	 * objectName that reports STATUS_SUCCESSFUL is marked done; other statuses stay pending.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {			
		@TargetApi(Build.VERSION_CODES.GINGERBREAD) 
		@Override
		public void onReceive(Context context, Intent intent) {
			createPending(context);
			DownloadManager downloadMan = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);	

			PendingDownloadHelper.EntryCursor entries = null;
			Cursor queueCursor = null;
			try {
				entries = pending.listDownloadManagerEntries(objectName);
				DownloadManager.Query downloadQuery = new DownloadManager.Query();
				while (entries.moveToNext()) {
					downloadQuery.setFilterById(entries.getDownloadManagerId());
					queueCursor = downloadMan.query(downloadQuery);
					if (queueCursor.moveToFirst()) {
						if (DownloadManager.STATUS_SUCCESSFUL == queueCursor.getInt(queueCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
							pending.markAsDone(entries.getRowId());
						}
					}
					// A new cursor is opened for each entry, so each is closed here; the close in
					// finally only matters if an exception skips this line.
					queueCursor.close();
				}
			} finally {
				if (entries != null) {
					try {
						entries.close();
					} catch (Exception ex) {

					}
				}
				if (queueCursor != null) {
					try {
						queueCursor.close();
					} catch (Exception ex) {

					}
				}
			}
		}
	};
	
	/**
	 * Basic constructor.  One of the other constructors should be preferred.
	 * @param context Current context object
	 */
	public Downloader(Context context) {
		this(context, null);
	}
	
	/**
	 * Create a Downloader for resources with a certain base path.
	 * @param context current context (used for persistence of download metadata and large downloads)
	 * @param baseURL Prefix for download URLs
	 */
	public Downloader(Context context, String baseURL) {
		super();
		this.context = context;
		prefix = fixPrefix(baseURL);
		
		// Build the internal objectName used to identify pending downloads
		objectName = this.getClass().getName() + Integer.toString(prefix.hashCode(), 36);
		// The client is created eagerly and reused until close().
		getHttpClient();
	}
	
	public boolean downloadFile(String url, File destination) {
		return downloadFile(url, destination, null, 0, false);
	}
	
	/**
	 * Download a file and save it locally.  Retry failed downloads up to MAX_ATTEMPTS times.
	 * 
	 * Partial download info is stored via PendingDownloadHelper.
	 * 
	 * @param url Absolute or relative URI/URL
	 * @param destination Where to write local data
	 * @param eTag If retrying, use this to determine if the remote resource is unchanged
	 * @param startPos If positive and eTag != null will attempt to resume file from the specified (byte) offset
	 * @param canAppend Whether to record progress and completion in the pending download list
	 * @return true if the file is _completely_ downloaded and saved successfully.
	 */
	protected boolean downloadFile(String url, File destination, String eTag, long startPos, boolean canAppend) {
		InputStream remoteInputStream = null;
		FileOutputStream localOutputStream = null;
		boolean isComplete = false;
		try { // main try
			long progress = 0;
	
			// Socket errors alternate between a long uncounted wait and a counted retry
			boolean allowLongRetry = true;
			boolean innerLoop = true;
			SkipInfo skip = new SkipInfo();
			skip.rangeOffset = startPos;
			skip.eTag = eTag;
			int connectErrorCount = 0;
			long retryDelay = 0;
			// If the parent directory is missing this throws, the outer catch runs and the result
			// is false.
			destination.createNewFile();
			
			// If this is an append, make sure the file exists and is large enough
			if ((eTag != null) && (startPos > 0) && ALLOW_APPEND && destination.isFile() && (destination.length() >= startPos)) {
				// Start this at the specified position
				localOutputStream = new FileOutputStream(destination, true);
				// Bytes past startPos are dropped, e.g. a 5,000-byte file resumed at 4,000 keeps
				// 4,000 bytes and appends from there.
				localOutputStream.getChannel().truncate(startPos);
			} else {
				localOutputStream = new FileOutputStream(destination);
				// Otherwise the file is overwritten and progress starts at 0.
				startPos = 0;
			}
			progress = startPos;
	
			byte[] buffer = new byte[BUFFER_SIZE];		
			// Stops after a full read, a 404, or MAX_ATTEMPTS (5) counted errors.
			while (innerLoop) { // loop until the download is complete
				// Defaults to a 30 s wait; success or a 404 clears it, a first socket error raises
				// it to 120 s.
				retryDelay = RETRY_TIME_FAIL;
				try { // catch connect failures
					// Each attempt asks to resume from the bytes already written in this call.
					skip.rangeOffset = progress;
					Map<String, String> headers = getHeaders(url);
					if (remoteInputStream != null) {
						try {
							remoteInputStream.close();
						} catch (IOException ex) {

						}
					}
					// A null stream (a status other than 200, 205, 206 or 404) fails at the read
					// below and counts as an ordinary error.
					remoteInputStream = openStream(url, headers, skip); 
					startPos = skip.rangeOffset;
	
					// If the server didn't resume where requested, start from the beginning!
					if (startPos != progress) {
						localOutputStream.close();
						localOutputStream = new FileOutputStream(destination);
						if (skip.rangeOffset > 0) {
							// Pull the whole file instead
							skip.rangeOffset = 0;
							skip.eTag = null;
							startPos = 0;
							remoteInputStream.close();
							remoteInputStream = openStream(url, headers, skip);
						}
						progress = 0;
					}
	
					// Save the file to local storage
					int read = 0;
					while ((read = remoteInputStream.read(buffer)) > 0) {
						localOutputStream.write(buffer, 0, read);
						progress += read;
						// interrupted() clears the flag; it is set again below and the
						// InterruptedException ends the download.
						if (Thread.interrupted()) throw new InterruptedException();
					}
					isComplete = true;
					retryDelay = 0;
				} catch (RemoteFileNotFound ex) {
					// This isn't a good situation, but signal anyway that we're done.
					isComplete = true;
					// Callers see true for a 404 as well as for a completed download.
					retryDelay = 0;
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw ex;
				} catch (SocketException ex) {
					// Alternate between a long wait and a normal, counted retry
					CL.e("Error downloading: " + url, ex);
					ex.printStackTrace();
					// Socket errors count once per two failures: the first waits 120 s uncounted,
					// the next waits 30 s and counts, so up to 10 socket errors occur before
					// giving up.
					if (allowLongRetry) {
						retryDelay = RETRY_TIME_INTERRUPTED;
						allowLongRetry = false;
					} else {
						connectErrorCount++;
						allowLongRetry = true;
					}
				} catch (Exception ex) {
					CL.e("Error downloading: " + url, ex);
					ex.printStackTrace();
					// Any other error counts and re-arms the long wait for a later socket error.
					connectErrorCount++;
					allowLongRetry = true;
				}

				// Flushed each pass so the recorded progress matches what was handed to the file.
				localOutputStream.flush();
				// pending is static and stays null until some instance creates it; then nothing is
				// recorded.
				if (canAppend && (pending != null)) {
					if (!isComplete) {
						pending.updateProgress(objectName, url, skip.eTag, progress);
					} else {
						// All done!
						pending.markAsDone(objectName, url);
					}
				}

				// Sleep if we should try certain errors again.
				if (retryDelay > 0) Thread.sleep(retryDelay);

				// If we haven't finished, retry several times
				innerLoop = !isComplete && (connectErrorCount < MAX_ATTEMPTS);
			}
		} catch (Exception ex) {
			// Reached on setup I/O errors and on an interrupt during the retry sleep; the result
			// is false.
			CL.e("Unable to save file", ex);
			isComplete = false;
		} finally {
			if (remoteInputStream != null) {
				try {
					remoteInputStream.close();
				} catch (IOException ex) {

				}
			}
			if (localOutputStream != null) {
				try {
					localOutputStream.close();
				} catch (IOException ex) {

				}
			}
		}
	
		return isComplete;
	}
	
	public boolean downloadFile(String url, long expectedSize, File destination) {
		return downloadFile(url, expectedSize, destination, null, 0);
	}
	
	/**
	 * Attempt to download the indicated file and save it locally.  Large files will be queued with DownloadManager.
	 * 
	 * Partial download info is stored via PendingDownloadHelper.
	 * 
	 * @param url Absolute or relative URI/URL
	 * @param expectedSize Size of the file to download (in bytes) or -1 if unknown
	 * @param destination Where to write local data
	 * @param eTag If retrying, use this to determine if the remote resource is unchanged
	 * @param startPos If positive will attempt to resume file from the specified (byte) offset
	 *
	 * @return true if the file is _completely_ downloaded and saved successfully.
	 */
	protected boolean downloadFile(String url, long expectedSize, File destination, String eTag, long startPos) {
		// The helper must exist before any entry is recorded below.
		createPending(context);
		// If we can't write to the destination directory, this won't work
		if (!destination.getParentFile().canWrite()) return false;

		boolean success = false;
		long downloadId = -1;
		
		// A false return after queueing means queued, not failed; downloadReceiver records
		// completion.
		if (expectedSize > LARGE_SIZE_CUTOFF) {
			// Queue this file for Android's download manager
			downloadId = queueFile(url, destination);
			// If enqueue failed (-1), fall through and download directly.
			if (downloadId >= 0) {
				// Record it in the pending download list
				pending.addPendingEntry(objectName, url, destination, expectedSize, downloadId);
				return false;
			}
		}
		
		// If the file is small enough (or at least we can guess so), download directly.
		if ((expectedSize >= 0) && (expectedSize < Downloader.TINY_SIZE_CUTOFF)) {
			success = downloadFile(url, destination, null, 0, false);
			if (!success) {
				// Failed so we should queue
				pending.addPendingEntry(objectName, url, destination, expectedSize);
			}
			return success;
		} // end small file
		
		// Otherwise, try to save to disk with a retry
		pending.addPendingEntry(objectName, url, destination, expectedSize);
		success = downloadFile(url, destination, eTag, startPos, true);
		return(success);
	}


	/**
	 * Returns whether this DownloadManager ID has already been queued
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private boolean alreadyQueued(long downloadId) {
		boolean queued = false;
		DownloadManager downloadMan = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);	

		Cursor queueCursor = null;
		try {
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(downloadId);
			queueCursor = downloadMan.query(downloadQuery);
			if (queueCursor.moveToFirst()) {
				int status = queueCursor.getInt(queueCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				// Any other status returns false, and checkExisting then downloads the file again.
				if ((DownloadManager.STATUS_RUNNING == status) || (DownloadManager.STATUS_PENDING == status) || (DownloadManager.STATUS_PAUSED == status)) {
					queued = true;
					synchronized (this) {
						// Entries queued in an earlier run need the completion receiver registered
						// again so their completion is still recorded.
						if (!receiverRegistered) {
							if (Build.VERSION.SDK_INT >= 33) {
								// For Android 13+ need to specify the RECEIVER_EXPORTED flag; DownloadManager broadcasts from another process
								context.getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
							} else {
								context.getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
							}
							receiverRegistered = true;
						}
					}
				}			
			}
		} finally {
			if (queueCursor != null) {
				try {
					queueCursor.close();
				} catch (Exception ex) {

				}
			}
		}
		return queued;
	}
	
	protected static String fixPrefix(String urlPrefix) {
		if (urlPrefix == null) {
			return "";
		}
		// null gives an empty prefix; "a/b" becomes "a/b/"; a trailing "/" or File.separator is
		// kept as is.
		boolean endsWithSlash = (urlPrefix.length() > 0) && (urlPrefix.endsWith(DEFAULT_SEPARATOR) || urlPrefix.endsWith(File.separator));
		if (!endsWithSlash) {
			urlPrefix += DEFAULT_SEPARATOR; 
		}
		return urlPrefix;
	}
	
	/**
	 * Keep an open HTTP connection for reuse
	 */
	private HttpClient httpClient = null;

	@TargetApi(8)
	private HttpClient getHttpClient() {
		synchronized (this) {
			if (httpClient == null) {
				httpClient = AndroidHttpClient.newInstance("");
			}
		}
		return httpClient;
	}
	
	/**
	 * If necessary, send authenticated headers (such as for S3)
	 * @param url
	 * @return a Map of headers to send along with the http request
	 */
	protected Map<String,String> getHeaders(String url) {
		return Collections.emptyMap();
	}
	
	/**
	 * Get an InputStream for the desired file.
	 * @param url URI (relative or absolute)
	 * @param headers HTTP headers to send with the request
	 * @param skipInfo If eTag is non-null, will attempt to skip to the indicated position.  rangeOffset must be 0 or positive.  If the whole file is returned, rangeOffset is set to 0; otherwise the stream has been positioned properly.
	 * @return the response stream, or null if the server response wasn't usable
	 */
	private InputStream openStream(String url, Map<String,String> headers, SkipInfo skipInfo) throws IOException {
		InputStream response = null;
		HttpGet request = new HttpGet();
		// URI.create throws IllegalArgumentException on unescaped illegal characters, which
		// downloadFile counts as a failed attempt.
		request.setURI(URI.create(prefix + url));
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		// A range is only requested with a known eTag; with If-Range the server sends the whole
		// file if the resource changed.
		if (skipInfo.eTag != null) {
			request.setHeader("If-Range", skipInfo.eTag);
			request.setHeader("Range", String.format("bytes=%d-", skipInfo.rangeOffset));
		}
		HttpResponse serverResponse = getHttpClient().execute(request);
		StatusLine statusLine = serverResponse.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// A 200 or 205 carries the whole file: rangeOffset becomes 0 and the last ETag header, if
		// any, replaces the stored eTag.
		if ((statusCode == HttpStatus.SC_OK)|| (statusCode == HttpStatus.SC_RESET_CONTENT)) {
			// Full file response
			Header[] eTagHeaders = serverResponse.getHeaders("ETag");
			for (Header header : eTagHeaders) {
				skipInfo.eTag = header.getValue();
			}
			skipInfo.rangeOffset = 0;
			response = serverResponse.getEntity().getContent();
		} else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			// "Response for range request" response
			response = serverResponse.getEntity().getContent();
		} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
			// File not found on remote server!
			CL.log(Log.INFO, url + ": Not found");
			try {
				// The body is read and discarded so the reused client can release the connection.
				StreamHelper.toString(serverResponse.getEntity().getContent());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			throw new RemoteFileNotFound(url);
		} else {
			// This response code isn't being handled as expected - dump it.
			CL.log(Log.WARN, statusLine.toString());
			try {
				StreamHelper.toString(serverResponse.getEntity().getContent());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (response != null) {
			response = new BufferedInputStream(response);
		}
		// Null for any status other than 200, 205 or 206; a 404 has already thrown.
		return response;
	}
	
	/**
	 * Thrown when the remote server reports that the file is missing.
	 */
	private static class RemoteFileNotFound extends FileNotFoundException {
		private static final long serialVersionUID = 4935746889299149000L;

		public RemoteFileNotFound(String fileName) {
			super(fileName + " not found on remote server");
		}
	}
	
	/**
	 * An auxiliary class to help with streams that need to be skipped ahead.
	 * offset: (input/output)
	 * eTag: (input/output)
	 */
	private static class SkipInfo {
		public long rangeOffset;
		public String eTag;
	}
	
	/**
	 * Check for any pending download jobs
	 */
	public void checkExisting() {
		createPending(context);
		PendingDownloadHelper.EntryCursor todo = null;
		try {
			todo = pending.listBySourceObject(objectName);
			while (todo.moveToNext()) {
				File dest = todo.getDestination();
				long size = todo.getExpectedSize();
				// If the file already exists, mark it as done and continue
				if (dest.isFile() && (dest.length() >= Math.max(size, 1))) {
					pending.markAsDone(todo.getRowId());
					continue;
				}
				// see if it's queued in the Download Manager
				long downloadId = todo.getDownloadManagerId();
				// A download still running, pending or paused in DownloadManager is left alone.
				if ((downloadId >= 0) && alreadyQueued(downloadId)) {
					continue;
				}
				
				// Otherwise we need to download this file
				String etag = todo.getEtag();
				long progress = todo.getProgress();
				// Resumes 1024 bytes before the recorded progress, e.g. 5,000 becomes 3,976, so
				// the tail of the last write is fetched again; never below 0.
				progress = Math.max(progress - 1024, 0);
				// Goes through the size-based routing again, so a large file may be queued with
				// DownloadManager again.
				downloadFile(todo.getSourceURL(), size, dest, etag, progress);
			} // end loop on pending
		} finally {
			if (todo != null) {
				try {
					todo.close();
				} catch (Exception ex) {
					
				}
			}
		}
	}
	
	
	/**
	 * Disconnect from Download Manager when finished
	 */
	@TargetApi(8)
	public void close() {
		synchronized (this) {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; the
			// flag is cleared either way.
			if (receiverRegistered) {
				try {
					// The receiver is registered on the application context
					context.getApplicationContext().unregisterReceiver(downloadReceiver);
				} catch (IllegalArgumentException ex) {

				} finally {
					receiverRegistered = false;
				}
			}
			synchronized (this) {
				if ((httpClient != null) && (httpClient instanceof AndroidHttpClient)) {
					((AndroidHttpClient)httpClient).close();
					httpClient = null;
				}
			}
		}
	}

	/**
	 * Shared by all Downloader instances; rows are kept apart by objectName.
	 */
	private static PendingDownloadHelper pending;

	/** Creates the helper shared by all instances, once. */
	private static synchronized void createPending(Context context) {
		if (pending == null) {
			pending = new PendingDownloadHelper(context.getApplicationContext());
		}
	}
	
	/**
	 * Queue a file with Android's DownloadManager.
	 * @param url Absolute or relative URI/URL
	 * @param destination Where to write local data
	 * @return the DownloadManager ID, or -1 if the file couldn't be queued
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public long queueFile(String url, File destination) {
		int version = android.os.Build.VERSION.SDK_INT;
		synchronized (this) {
			if (!receiverRegistered) {
				if (version >= 33) {
					// For Android 13+ need to specify the RECEIVER_EXPORTED flag; DownloadManager broadcasts from another process
					context.getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
				} else {
					context.getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				receiverRegistered = true;
			}
		}

		// DownloadManager gets the same prefix + url as direct downloads, with the url as
		// description.
		DownloadManager.Request downloadRequest = new DownloadManager.Request(android.net.Uri.parse(prefix + url)).setDestinationUri(Uri.fromFile(destination)).setDescription(url);
		
		// Send any authenticated headers necessary
		Map<String,String> headers = getHeaders(url);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			downloadRequest.addRequestHeader(header.getKey(), header.getValue());
		}
		
		long downloadId = -1;
		try {
			// Any existing local file is removed before enqueueing.
			destination.delete();
			downloadId = ((DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(downloadRequest);		
		} catch (SecurityException ex) {
			downloadId = -1;
		}

		return downloadId;
	}

}
