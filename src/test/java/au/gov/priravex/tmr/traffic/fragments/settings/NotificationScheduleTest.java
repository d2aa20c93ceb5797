/*
 * Checks how the notification settings screen encodes its alert window and its days into the
 * push-times string kept in PushReceiver's preferences. The test attaches
 * NotificationSettingsFragment to a bare activity, then flips day switches and sets times. After
 * each step it reads the string back, along with the 12-hour labels shown for the two times.
 */
package au.gov.priravex.tmr.traffic.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PushReceiver;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import host.PlayServicesHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.Messaging.class)
public class NotificationScheduleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by the test before any helper runs; every helper reads this fragment's view.
	 */
	private NotificationSettingsFragment fragment;

	/**
	 * The string is "from:to:days": two four-digit 24-hour times, then one letter per day starting
	 * with Sunday, upper case when on and lower case when off. For example, "0000:2359:SmTWTFS" is
	 * the whole day with Monday off.
	 */
	private String saved() {
		shadowOf(Looper.getMainLooper()).idle(); // the token arrives, then the preferences are kept
		return MoveCellar.getInstance(app, PushReceiver.class).getPreferences().getPushTimes();
	}

	/**
	 * Each day row holds its switch as the toggleVal view; switch1 is Monday and switch7 is
	 * Sunday.
	 */
	private void day(int switchId, boolean on) {
		((CompoundButton) fragment.getView().findViewById(switchId).findViewById(R.id.toggleVal)).setChecked(on);
	}

	private String label(int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void daySwitchesAndTimePickersRewriteThePushTimesString() {
		// Firebase lets the default app be initialised only once per process, so it is created
		// only when none exists yet.
		if (FirebaseApp.getApps(app).isEmpty()) {
			FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("local").setProjectId("local").build());
		}
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fragment = NotificationSettingsFragment.newInstance();
		// commitNow attaches the fragment at once, so its view exists for the lookups below.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		assertEquals("0000:2359:SMTWTFS", saved());
		assertEquals("12:00am", label(R.id.alertFromText));
		assertEquals("11:59pm", label(R.id.alertToText));

		day(R.id.switch1, false); // Monday
		assertEquals("0000:2359:SmTWTFS", saved());
		day(R.id.switch7, false); // Sunday, shown last, is the first letter
		day(R.id.switch1, true);
		assertEquals("0000:2359:sMTWTFS", saved());

		fragment.getView().findViewById(R.id.timeSelectorRight).performClick();
		// The time dialog is not driven; onTimeSet is called right after the tap on the right
		// selector, which chooses the end time. 13:05 becomes "1305" and shows as "1:05pm".
		fragment.onTimeSet(null, 13, 5);
		assertEquals("0000:1305:sMTWTFS", saved());
		assertEquals("1:05pm", label(R.id.alertToText));
		fragment.getView().findViewById(R.id.timeSelectorLeft).performClick();
		// After the left selector, the same call sets the start instead: 12:00 gives "1200", and
		// noon shows as "12:00pm".
		fragment.onTimeSet(null, 12, 0);
		assertEquals("1200:1305:sMTWTFS", saved());
		assertEquals("12:00pm", label(R.id.alertFromText));
	}
}
