/*
 * Runs trips from the Drive tab: starting and cancelling one, the distance, ETA and drawn path,
 * spoken nearby incidents, the idle prompt, saving a journey, switching an alert off, and a CITS
 * alert. Each test starts at Home through AppHost, starts a trip and feeds drive steps through
 * TripHost, and checks the views, the menu rows, the map record, the foreground notification and
 * the server. Speech is read through spoken(), which starts each new TextToSpeech engine and keeps
 * a set of engines, so phrases from earlier engines are still counted.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.fragments.MoveIdleFragment;


import au.gov.priravex.tmr.traffic.fragments.DriveFragment;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Trips from the Drive tab. */
public class DriveJobsTest extends TripHost {
	/**
	 * Engines that have already been started; the set keeps their spoken text readable after the
	 * app opens a newer one.
	 */
	private final Set<TextToSpeech> engines = new HashSet<>();

	/** Drive tab, "Start driving", OK; the system creates, starts and binds TripService as the app asks. */
	private void startDriving() throws Exception {
		main = startAtHome();
		startTrip();
	}

	/** What the TTS engine said: it starts each engine the app opens, as the device's engine does. */
	private List<String> spoken() {
		// Only the latest instance is checked, so an engine opened and replaced between two calls
		// is never started or read.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// add returns false for an engine already in the set, so onInit is sent once per engine.
		if (tts != null && engines.add(tts)) {
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			settle();
		}
		List<String> all = new ArrayList<>();
		for (TextToSpeech engine : engines) {
			all.addAll(shadowOf(engine).getSpokenTextList());
		}
		return all;
	}

	/**
	 * Returns the first row that contains the string's text, for example the distance row, which
	 * also carries its value.
	 */
	private String row(int id) {
		for (String row : rows()) {
			if (row.contains(main.getString(id))) {
				return row;
			}
		}
		throw new AssertionError(main.getString(id) + " not in " + rows());
	}

	@Test
	public void startAndEndATripFromTheDriveTab() throws Exception {
		startDriving();
		assertTrue(menu() instanceof DriveFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.flip_view_driving).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ft_drive_settings).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.map_mute).getVisibility());
		// The trip service runs in the foreground with a driving notification that has two
		// actions.
		Notification notification = shadowOf(trip.get()).getLastForegroundNotification();
		assertEquals(main.getString(R.string.notification_driving), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, notification.actions.length);
		assertTrue(spoken().contains(main.getString(R.string.drive_tts_start_trip)));

		// The same flip view that starts driving also ends it.
		clickView(R.id.flip_view_driving);
		stopped();
		assertFalse(main.isDriveMode());
		assertEquals(View.VISIBLE, main.findViewById(R.id.flip_view_browsing).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.flip_view_driving).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ft_drive_settings).getVisibility());
		assertFalse(main.findViewById(R.id.map_compass).isShown());
		assertTrue(main.findViewById(R.id.map_my_location).isShown() && main.findViewById(R.id.ft_settings).isShown());
		// spoken() is called twice here, once for the failure message and once for the check.
		assertTrue(spoken().toString(), spoken().contains(main.getString(R.string.drive_tts_cancel_trip)));
	}

	@Test
	public void aTripEndsBeforeTheFirstLocationFix() throws Exception {
		// With no location fix the trip must still start and end cleanly.
		main = startAtHome(false);
		startTrip();
		clickView(R.id.flip_view_driving);
		stopped();
		assertFalse(main.isDriveMode());
		assertEquals(View.VISIBLE, main.findViewById(R.id.flip_view_browsing).getVisibility());
	}

	@Test
	public void liveTripShowsDistanceDurationAndThePath() throws Exception {
		startDriving();
		drive(0, 1);
		drive(500, 40);
		drive(500, 40);
		// Two 500 drive steps bring the distance row to 1.0 km; it updates on the looper, so the
		// test waits for it.
		idleUntil(() -> row(R.string.distance).contains("1.0 km"), "the distance row: " + rows());
		assertTrue(rows().toString(), row(R.string.eta).contains("1 min"));
		// Takes the polyline with the most points; the three drive steps should give the trip's
		// path 3 points.
		int longest = 0;
		for (Object line : map().polylines()) {
			longest = Math.max(longest, ((List<?>) map().property(line, "points")).size());
		}
		assertEquals(3, longest);

		clickView(R.id.flip_view_driving);
		stopped();
		idleUntil(() -> menu() instanceof DriveFragment && ((DriveFragment) menu()).isResults(), "the trip results");
		// Discarding the results returns the panel to the Home menu.
		clickRow(R.id.mode_discard);
		assertTrue(menu() instanceof HomeFragment);
	}

	@Test
	public void nearbyIncidentsAreSpokenDuringATrip() throws Exception {
		main = startAtHome();
		// a second crash at the first one's point, as far from the driver
		server().put("incidents", fields("docid", "Incident|second-crash", "type", "Incident", "incident_type", "TMRc",
				"incident_active", true, "title", "Crash", "type_string", "Crash", "start_timestamp", 1765000000L,
				"location_string", "Bradfield Highway, Kangaroo Point", "centre_x", 153.0357, "centre_y", -27.4637,
				"mtime", System.currentTimeMillis() / 1000 + 3600));
		leave();
		back();
		// Leaving and coming back makes the app sync again; the trip starts only once the second
		// crash is stored locally.
		idleUntil(() -> main.getCellar().getLocal(Incident.class, "Incident|second-crash") != null, "the second crash synced");
		startTrip();
		drive(0, 1);
		lat = -27.4650; // towards the crashes on the Story Bridge, 600 m east of here
		drive(500, 30);
		for (String crash : new String[] {"Crash near Story Bridge", "Crash near Bradfield Highway"}) {
			// Each crash is awaited on its own, so either phrase may be spoken first.
			idleUntil(() -> spoken().stream().anyMatch(s -> s.contains(crash)), crash + " to be spoken: " + spoken());
		}
		assertTrue(rows().toString(), rows().stream().anyMatch(r -> r.contains("Crash")));
	}

	@Test
	public void idleTripAsksAndEndsOnRequest() throws Exception {
		startDriving();
		drive(0, 1);
		// The first answer keeps the trip going, so the second round gets a new prompt; the second
		// answer ends the trip.
		for (int answer : new int[] {R.id.move_yes, R.id.move_end_trip}) {
			// Twenty minutes of looper time pass without a drive step before the idle warning is
			// launched.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
			launch(MainActivity.LAUNCH_ACTION_WARN_IDLE);
			MoveIdleFragment idle = (MoveIdleFragment) main.getSupportFragmentManager().findFragmentByTag(MoveIdleFragment.class.getSimpleName());
			assertTrue(idle.getDialog().isShowing());
			idle.getDialog().findViewById(answer).performClick();
			settle();
			// The dialog counts as dismissed if the fragment is being removed, has no dialog, or
			// has stopped showing it.
			assertTrue(idle.isRemoving() || idle.getDialog() == null || !idle.getDialog().isShowing());
		}
		stopped();
		assertFalse(main.isDriveMode());
	}

	@Test
	public void savedJourneyIsStoredAndSynced() throws Exception {
		startDriving();
		drive(0, 1);
		drive(100, 10);
		drive(100, 10);
		clickView(R.id.flip_view_driving);
		stopped();
		idleUntil(() -> menu() instanceof DriveFragment && ((DriveFragment) menu()).isResults(), "the trip results");
		clickRow(R.id.mode_record);
		assertEquals(main.getString(R.string.toast_route_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(rows().toString(), rows().contains(main.getString(R.string.route_saved)));
		// The sync to the server runs in the background, so the test waits until user_content.json
		// mentions a Route.
		idleUntil(() -> String.valueOf(read("channels/user_content.json")).contains("Route"), "the route on the server");
	}

	@Test
	public void driveSettingsSwitchAnAlertOff() throws Exception {
		startDriving();
		clickView(R.id.ft_drive_settings);
		RecyclerView list = main.findViewById(R.id.my_recycler_view);
		// Position 1 of the drive settings list is the congestion alert; tapping it stores false
		// under CitsAlert.Congestion1's name.
		list.findViewHolderForAdapterPosition(1).itemView.performClick(); // congestion
		settle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(CitsAlert.Congestion1.name(), true));
		clickView(R.id.done_drive_mode_settings);
		assertNull(main.findViewById(R.id.my_recycler_view));
	}

	@Test
	public void citsAlertIsShownWhileDriving() throws Exception {
		Dialog alert = driveTowardsACitsQueue();
		assertTrue(alert.isShowing());
		assertEquals(main.getString(CitsAlert.Congestion1.iconAndTitle(false).second), ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
		String ahead = ((TextView) alert.findViewById(R.id.alert_sub_title)).getText().toString();
		// The pattern takes 900 to 999 metres, for example "Ahead in 950 m".
		assertTrue(ahead, ahead.matches("Ahead in 9\\d\\d m")); // the first check inside the 1000 m ring
		assertTrue(spoken().toString(), spoken().stream().anyMatch(s -> s.startsWith(main.getString(CitsAlert.Congestion1.iconAndTitle(false).second))));
	}

	private Object read(String name) {
		try {
			// The IOException is wrapped so that read can be used inside the idleUntil lambda.
			return server().read(name);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
