/*
 * Runs the settings screen and push handling end to end on a Robolectric-hosted MainActivity. Each
 * test starts on the home screen through the inherited startAtHome and drives the UI with clicks,
 * following each click with settle or idleUntil. It then checks the outcome in views,
 * notifications, map pins, shared preferences or the data read back from the test server. Each
 * test assigns main first, and flip, visible and restrictions all read it, so those helpers can
 * only run after startAtHome.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.gov.priravex.tmr.traffic.data.MessagingService;
import au.gov.priravex.tmr.traffic.fragments.incidents.ViewIncidentFragment;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.GroupingCollectionPredicateFactory;

import com.google.common.base.Predicate;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Push messages and the settings screen. */
public class SettingsJobsTest extends AppHost {
	/**
	 * The Robolectric application, used to reach system services and the application info.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned by each test from startAtHome; the helpers dereference it, so calling them earlier
	 * throws a NullPointerException.
	 */
	private MainActivity main;

	/** Flips the switch of a settings row as the user taps it. */
	private void flip(int row) {
		// The switch is looked up inside the given row, and performClick runs its click listener
		// as a tap would, rather than setting its state directly.
		main.findViewById(row).findViewById(R.id.switch_compat).performClick();
		settle();
	}

	/** Whether the pin of this title shows, once the map has drawn it. */
	private boolean visible(String title) {
		// marker(title) can be null until the map has drawn the pin, so this waits for it before
		// reading its property.
		idleUntil(() -> marker(title) != null, "the pin " + title);
		// Boolean.TRUE.equals turns a missing or non-Boolean "visible" property into false instead
		// of failing on unboxing.
		return Boolean.TRUE.equals(map().property(marker(title), "visible"));
	}

	@Test
	public void pushMessageIsNotifiedAndOpensTheIncident() throws Exception {
		main = startAtHome();
		RemoteMessage message = new RemoteMessage.Builder("device").addData("alert", "Crash on the Story Bridge")
				.addData("incident_type", "c").addData("docid", "Incident|start-1").build();
		// The service is created through Robolectric and its onMessageReceived is called directly,
		// in place of Firebase delivering the message.
		Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(message);

		// get(0) relies on the message above having posted the first notification.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Crash on the Story Bridge", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Handing the intent saved in the notification's PendingIntent to newIntent stands in for
		// the user tapping the notification.
		newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		// Passes only once the incident screen is shown and its rows mention the bridge, which
		// ties the message's docid to the incident that opens.
		idleUntil(() -> menu() instanceof ViewIncidentFragment && rows().toString().contains("Story Bridge"), "the incident: " + rows());
	}

	@Test
	public void notificationScheduleReachesTheServer() throws Exception {
		main = startAtHome();
		clickView(R.id.ft_settings);
		clickView(R.id.notification_settings);
		main.findViewById(R.id.switch1).findViewById(R.id.toggleVal).performClick(); // Monday off
		settle();
		clickView(R.id.timeSelectorRight);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets 13:05, and the positive button then delivers that time to the picker's
		// listener.
		picker.updateTime(13, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// read reduces the stored map to its values, so contains searches every device's entry;
		// the expected text carries 1305, the 13:05 picked above.
		idleUntil(() -> String.valueOf(read("push_preferences.json")).contains("0000:1305:SmTWTFS"), "the schedule on the server: " + read("push_preferences.json"));
	}

	@Test
	public void settingsTogglesRefilterPinsAndSwitchTraffic() throws Exception {
		main = startAtHome();
		// The pin has to start visible so that its disappearance later shows the toggle's effect.
		assertTrue(visible("Loading zone"));
		assertTrue(map().map().isTrafficEnabled());
		clickView(R.id.ft_settings);
		assertEquals("1.9.46", ((TextView) main.findViewById(R.id.version)).getText().toString());
		flip(R.id.settings_loading_zones);
		// Either removing the pin or hiding it counts as filtered out.
		idleUntil(() -> marker("Loading zone") == null || !visible("Loading zone"), "the loading zone pin to go");
		flip(R.id.settings_google_traffic);
		assertFalse(map().map().isTrafficEnabled());
	}

	@Test
	public void heavyVehicleRestrictionsFeedTheFreightFilter() throws Exception {
		main = startAtHome();
		Incident entry = null;
		// The loop keeps the last incident with the matching id; entry stays null if none is
		// current.
		for (Incident incident : main.getCellar().find(Incident.class, Incident.Predicates.isCurrent(), CachingDataSource.SearchMode.LocalOnly)) {
			entry = "Incident|start-5".equals(incident.getId()) ? incident : entry; // route codes B23, RT1
		}
		// The predicate is built once, before the toggle, so the later assertFalse shows that it
		// reads the restriction settings when applied, not when built.
		Predicate<Incident> freight = GroupingCollectionPredicateFactory.buildPredicate(GroupingCollectionPredicateFactory.FILTER_TYPE.FILTER_FREIGHT, main);
		assertTrue(freight.apply(entry));
		clickView(R.id.ft_settings);
		clickView(R.id.nationalHeavyVehicleBtn);
		main.findViewById(R.id.switch_23mBDouble).findViewById(R.id.toggleVal).performClick(); // B23 off; RT1 is off by default
		settle();
		assertFalse(freight.apply(entry));
		// the screen is built again, as after a rotation, and shows the settings as they are
		Map<String, ?> settings = restrictions();
		main.recreate();
		settle();
		// Equal maps show that rebuilding the screen wrote no changed restriction value back.
		assertEquals(settings, restrictions());
	}

	@Test
	public void closedFeedbackSurveyShowsNoError() throws Exception {
		main = startAtHome();
		clickView(R.id.ft_settings);
		clickView(R.id.button_alert_config);
		ShadowActivity.IntentForResult survey = shadowOf(main).getNextStartedActivityForResult();
		// Robolectric does not launch started activities, so the survey screen is built from the
		// started intent's class name and run to resumed with setup.
		Activity screen = Robolectric.buildActivity(Class.forName(survey.intent.getComponent().getClassName()).asSubclass(Activity.class), survey.intent).setup().get();
		// The survey finishes itself at once, which is the closed-survey case.
		assertTrue(screen.isFinishing());
		// Delivers the survey's result code and intent back to MainActivity, as the system would
		// on return.
		shadowOf(main).receiveResult(survey.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
		assertNull(ShadowToast.getLatestToast());
		// The latest dialog must exist here; a null would throw rather than fail the assertion.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "preparing…" is gone
	}

	@Test
	public void debugLoggerIsHiddenInThisNonDebugBuild() throws Exception {
		main = startAtHome();
		// A nonzero result would mean the build is debuggable, and the hidden-view checks below
		// would not apply.
		assertEquals(0, app.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE);
		clickView(R.id.ft_settings);
		assertEquals(View.GONE, main.findViewById(R.id.debugLoggerContainer).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.settings_cits_config_dev).getVisibility());
	}

	private Map<String, ?> restrictions() {
		// The preferences are copied into a new HashMap, so the removal below leaves the stored
		// preferences untouched.
		Map<String, Object> restrictions = new HashMap<>(PreferenceManager.getDefaultSharedPreferences(main).getAll());
		// Only keys starting with settings_show_restrictions remain; with none stored the map is
		// empty.
		restrictions.keySet().removeIf(key -> !key.startsWith("settings_show_restrictions"));
		return restrictions;
	}

	private Object read(String name) {
		try {
			Object data = server().read(name);
			// A map is reduced to its values so callers can match entries whatever their keys;
			// other results, null included, pass through unchanged.
			return data instanceof Map ? ((Map<?, ?>) data).values() : data;
		} catch (Exception e) {
			// Turns the server's checked exception into a test failure, which lets read be called
			// inside idleUntil lambdas.
			throw new AssertionError(e);
		}
	}
}
