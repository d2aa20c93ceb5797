/*
 * Loads a value of type T on a background thread for the androidx loader framework and caches the
 * last result. It reloads only when content has changed, nothing is cached, or the cached value is
 * older than its expiry. loadInBackground wraps safeLoadInBackground and stores any exception for
 * getCaughtError instead of throwing it. data and lastSet are set and cleared together, and the
 * static startLoader helpers choose initLoader or restartLoader by comparing new arguments with
 * those stored on the existing loader.
 */
package au.com.bravarel.cellar.util;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.util.Locale;

public abstract class BasicLoader<T> extends AsyncTaskLoader<T> {
	protected final static int ONE_MINUTE = 60;

	private T data;
	private long lastSet = -1;
	private final long CACHE_TIME;
	private Exception error;
	private boolean forced;
	private Bundle args = null;

	public BasicLoader(Context context) {
		this(context, ONE_MINUTE);
	}

	public BasicLoader(Context context, int cacheExpirationTimeInSeconds) {
		super(context);
		// Converts seconds to nanoseconds as a long to match System.nanoTime(); the default 60
		// seconds gives 60,000,000,000.
		CACHE_TIME = cacheExpirationTimeInSeconds * 1000000000L;
	}

	/**
	 * Bundles match when their sizes agree and each key of first maps to an equal value in second,
	 * with nested bundles compared recursively. A null value matches only a key that second also
	 * holds, because get returns null for absent keys too.
	 */
	private static boolean equalBundles(Bundle first, Bundle second) {
		if (first.size() != second.size()) {
			return false;
		}
		for (String key : first.keySet()) {
			Object firstVal = first.get(key);
			Object secondVal = second.get(key);
			if (firstVal instanceof Bundle && secondVal instanceof Bundle) {
				if (!equalBundles((Bundle) firstVal, (Bundle) secondVal)) {
					return false;
				}
			} else if (firstVal == null) {
				if (secondVal != null || !second.containsKey(key)) {
					return false;
				}
			} else if (!firstVal.equals(secondVal)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void deliverResult(T newData) {
		if (isReset()) {
			onReleaseResources(newData);
			return;
		}
		T oldData = data;
		data = newData;
		// lastSet moves only when the reference changes, so redelivering the cached object does
		// not restart its expiry.
		if (newData != oldData) {
			lastSet = System.nanoTime();
		}
		if (isStarted()) {
			super.deliverResult(data);
		}
		if (oldData != null && oldData != newData) {
			onReleaseResources(oldData);
		}
	}

	public Exception getCaughtError() {
		return error;
	}

	public T getData() {
		return data;
	}

	@Override
	public T loadInBackground() {
		error = null;
		try {
			return safeLoadInBackground();
		} catch (Exception e) {
			CL.e("Error in loader", e);
			error = e;
		}
		return null;
	}

	@Override
	public void onCanceled(T data) {
		super.onCanceled(data);
		onReleaseResources(data);
		super.deliverResult(null);
	}

	protected void onReleaseResources(T data) {
		if (data == this.data) {
			this.data = null;
			lastSet = -1;
		}
	}

	@Override
	protected void onReset() {
		onStopLoading();
		if (data != null) {
			onReleaseResources(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		// Any cached data is delivered first, so a stale value stays visible while the reload
		// runs.
		if (shouldForceLoad(data)) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	protected T safeLoadInBackground() throws IOException {
		throw new RuntimeException(String.format(Locale.ENGLISH, "%s should implement either loadInBackground() or safeLoadInBackground()", getClass()));
	}

	protected void setData(T newData) {
		T oldData = data;
		if (oldData != newData) {
			data = newData;
			lastSet = System.nanoTime();
			onReleaseResources(oldData);
		}
	}

	protected boolean shouldForceLoad(T data) {
		// takeContentChanged comes first so its flag is consumed on every check. Example: with a
		// 60 second cache, a value set 61 seconds ago is past lastSet + CACHE_TIME and reloads.
		return takeContentChanged() || data == null || System.nanoTime() > (lastSet + CACHE_TIME);
	}

	public boolean wasForced() {
		return forced;
	}

	public static <D> Loader<D> startLoader(LoaderManager lm, int id, LoaderManager.LoaderCallbacks<D> callback) {
		return startLoader(lm, id, null, callback, false);
	}

	public static <D> Loader<D> startLoader(LoaderManager lm, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback, boolean force) {
		Loader<D> loader = lm.getLoader(id);
		// Without an explicit force, differing arguments, or only one side being null, turn into a
		// restart. Stored {id=1} against new {id=2} restarts, while both null reuse the loader
		// through initLoader.
		if (!force && loader instanceof BasicLoader) {
			Bundle oldArgs = ((BasicLoader) loader).args;
			if (oldArgs != null) {
				if (args != null) {
					force |= !equalBundles(oldArgs, args);
				} else {
					force = true;
				}
			} else if (args != null) {
				force = true;
			}
		}
		loader = force ? lm.restartLoader(id, args, callback) : lm.initLoader(id, args, callback);
		if (loader instanceof BasicLoader) {
			((BasicLoader) loader).args = args;
			((BasicLoader) loader).forced = force;
		}
		return loader;
	}
}
