/*
 * Keeps the set of opened incident ids in memory and in private shared preferences, loading it
 * once in the constructor and writing the whole set back whenever markRead adds a new id; both
 * methods lock the instance.
 */
package au.gov.priravex.tmr.traffic.data;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which incidents the user has opened, across restarts.
 */
public class ReadDocumentManager {
	private static final String PREFERENCES = "read_documents";
	private static final String KEY_READ = "read_ids";

	private final SharedPreferences preferences;
	private final Set<String> readIds;

	public ReadDocumentManager(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Copied because the set that getStringSet returns must not be modified.
		readIds = new HashSet<>(preferences.getStringSet(KEY_READ, new HashSet<>()));
	}

	public synchronized boolean isRead(String incidentId) {
		return readIds.contains(incidentId);
	}

	public synchronized void markRead(Context context, Incident incident) {
		if (readIds.add(incident.getId())) {
			preferences.edit().putStringSet(KEY_READ, new HashSet<>(readIds)).apply();
		}
	}
}
