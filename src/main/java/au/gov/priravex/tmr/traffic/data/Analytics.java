package au.gov.priravex.tmr.traffic.data;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Records screens and events to the log.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public void recordScreen(Fragment fragment) {
		recordScreen(fragment.getClass().getSimpleName());
	}

	public void recordScreen(String screen) {
		Log.i(TAG, "Screen: " + screen);
	}

	public void recordEvent(String event) {
		Log.i(TAG, "Event: " + event);
	}

	public void recordEvent(String event, boolean value) {
		Log.i(TAG, "Event: " + event + " = " + value);
	}

	public void recordCitsEvent(String event) {
		Log.i(TAG, "CITS event: " + event);
	}
}
