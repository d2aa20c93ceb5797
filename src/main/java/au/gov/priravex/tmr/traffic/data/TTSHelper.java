package au.gov.priravex.tmr.traffic.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks notifications through Android's text-to-speech. Messages said before the engine is ready
 * wait in order, and queueClose shuts the engine down once everything queued has been spoken.
 */
public class TTSHelper implements TextToSpeech.OnInitListener {
	private static final String TAG = "TTSHelper";

	private static final String ENABLED = "speak_notifications";
	private static final boolean DEFAULT_ENABLED = true;

	// the request code MainActivity routes back to onActivityResult
	private static final int REQUEST_CHECK_DATA = 5729;

	private final SharedPreferences preferences;
	private final List<String> pending = new ArrayList<>();
	private TextToSpeech tts;
	private boolean ready;
	private boolean checked;
	private boolean closeQueued;
	private int speaking;
	private int nextUtterance;

	public TTSHelper(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isEnabled() {
		return preferences.getBoolean(ENABLED, DEFAULT_ENABLED);
	}

	public void setEnabled(Context context, boolean enabled) {
		preferences.edit().putBoolean(ENABLED, enabled).apply();
		if (!enabled) {
			clearQueue();
		}
	}

	/**
	 * Asks the engine, once, whether its voice data is installed. Only an Activity can get the
	 * answer, which comes back through onActivityResult.
	 */
	public synchronized void checkAvailability(Context context) {
		if (checked || !(context instanceof Activity)) {
			return;
		}
		checked = true;
		try {
			((Activity) context).startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), REQUEST_CHECK_DATA);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No text-to-speech engine", e);
		}
	}

	/**
	 * Opens the engine when its data is there, otherwise offers to install it.
	 */
	public synchronized void onActivityResult(Activity activity, int resultCode, Intent data) {
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			open(activity);
		} else {
			checked = false;
			try {
				activity.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "Can't install text-to-speech data", e);
			}
		}
	}

	public synchronized void queueSay(Context context, String message) {
		if (!isEnabled()) {
			return;
		}
		closeQueued = false;
		if (ready) {
			speak(message);
		} else {
			pending.add(message);
			open(context);
		}
	}

	/**
	 * Drops what is waiting and stops what is being said.
	 */
	public synchronized void clearQueue() {
		pending.clear();
		if (ready) {
			tts.stop();
			speaking = 0;
			closeIfDone();
		}
	}

	/**
	 * Shuts the engine down after the messages queued so far have been spoken.
	 */
	public synchronized void queueClose() {
		closeQueued = true;
		closeIfDone();
	}

	@Override
	public synchronized void onInit(int status) {
		if (tts == null) {
			return;
		}
		if (status != TextToSpeech.SUCCESS) {
			Log.e(TAG, "Text-to-speech failed to start: " + status);
			pending.clear();
			tts.shutdown();
			tts = null;
			return;
		}
		ready = true;
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				finished();
			}

			@Override
			public void onError(String utteranceId) {
				finished();
			}
		});
		for (String message : pending) {
			speak(message);
		}
		pending.clear();
		closeIfDone();
	}

	private void open(Context context) {
		if (tts == null) {
			tts = new TextToSpeech(context.getApplicationContext(), this);
		}
	}

	private void speak(String message) {
		speaking++;
		tts.speak(message, TextToSpeech.QUEUE_ADD, null, Integer.toString(nextUtterance++));
	}

	private synchronized void finished() {
		if (speaking > 0) {
			speaking--;
		}
		closeIfDone();
	}

	private void closeIfDone() {
		if (closeQueued && ready && speaking == 0 && pending.isEmpty()) {
			tts.shutdown();
			tts = null;
			ready = false;
			closeQueued = false;
		}
	}
}
