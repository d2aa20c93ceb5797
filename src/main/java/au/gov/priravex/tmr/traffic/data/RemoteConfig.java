/*
 * Static helpers over Firebase Remote Config: fetchRemoteConfigValues installs the defaults and
 * starts an asynchronous fetch-and-activate whose outcome is only logged, and fetchRemoteBool
 * reads the currently active value for a key.
 */
package au.gov.priravex.tmr.traffic.data;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature switches kept in Firebase Remote Config. Until a fetch has been activated, the defaults
 * below answer.
 */
public final class RemoteConfig {
	private static final String TAG = "RemoteConfig";

	private static final Map<String, Object> DEFAULTS = new HashMap<>();

	static {
		// Off unless the fetched config turns it on.
		DEFAULTS.put("cits_enabled", false);
	}

	private RemoteConfig() {
		// Disable construction.
	}

	public static void fetchRemoteConfigValues(Context context) {
		FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		config.setDefaultsAsync(DEFAULTS);
		// Returns at once; fetched values answer fetchRemoteBool only after activation completes.
		config.fetchAndActivate()
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						Log.i(TAG, "Remote config fetched");
					} else {
						Log.e(TAG, "Error fetching remote config", task.getException());
					}
				});
	}

	public static boolean fetchRemoteBool(String key) {
		return FirebaseRemoteConfig.getInstance().getBoolean(key);
	}
}
