package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.app.Activity;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.fragments.MoveIdleFragment;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import au.gov.priravex.tmr.traffic.data.TripService;
import au.gov.priravex.tmr.traffic.fragments.DriveFragment;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Trips from the Drive tab (J25, J26, J27, J28, J29, J30, J31). */
@Config(shadows = DriveJobsTest.ReceiverContext.class)
public class DriveJobsTest extends AppHost {
	/**
	 * On a device a receiver registered through an activity gets that activity in onReceive (the
	 * outer context of the activity's ContextImpl); Robolectric hands it the sender's context. Here
	 * a fragment's receiver, which the fragment registers through its activity, gets the activity.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ReceiverContext extends ShadowContextImpl {
		private static final Map<BroadcastReceiver, BroadcastReceiver> DELIVERERS = new HashMap<>();

		@Implementation
		@Override
		protected Intent registerReceiver(BroadcastReceiver registered, IntentFilter filter, String permission, Handler scheduler, int flags) {
			BroadcastReceiver receiver = registered;
			for (Field field : receiver.getClass().getDeclaredFields()) {
				if (field.getName().startsWith("this$") && Fragment.class.isAssignableFrom(field.getType())) {
					Fragment fragment = ReflectionHelpers.getField(receiver, field.getName());
					BroadcastReceiver deliverer = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							registered.onReceive(fragment.getActivity(), intent);
						}
					};
					DELIVERERS.put(registered, deliverer);
					receiver = deliverer;
				}
			}
			return super.registerReceiver(receiver, filter, permission, scheduler, flags);
		}

		@Implementation
		@Override
		protected void unregisterReceiver(BroadcastReceiver receiver) {
			BroadcastReceiver deliverer = DELIVERERS.remove(receiver);
			super.unregisterReceiver(deliverer != null ? deliverer : receiver);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<TextToSpeech> engines = new HashSet<>();
	private ServiceController<TripService> trip;
	private MainActivity main;
	private double lat = LATITUDE;

	@After
	public void tearDown() {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		FirebaseRemoteConfig.publish(Collections.emptyMap());
	}

	/** Drive tab, "Start driving", OK; the system creates, starts and binds TripService as the app asks. */
	private void startDriving() throws Exception {
		main = startAtHome();
		startTrip();
	}

	private void startTrip() {
		clickView(R.id.ft_drive);
		clickRow(R.id.menu_start_drive);
		Intent intent = new Intent(app, TripService.class);
		trip = Robolectric.buildService(TripService.class, intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, TripService.class), trip.get().new TripServiceBinder());
		shadowOf(app).clearStartedServices();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			for (Intent s : shadowOf(app).getAllStartedServices()) {
				started = s.hasExtra(TripService.EXTRA_INT_MODE) ? s : started;
			}
		}
		assertNotNull("TripService started", started);
		trip.create();
		trip.get().onStartCommand(started, 0, 1);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, TripService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		trip.get().onBind(started);
		settle();
	}

	/** The system's part once the app has stopped TripService. */
	private void stopped() {
		assertEquals(TripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		trip.destroy();
		settle();
	}

	/** The device moves north by metres, seconds later, at speed along bearing 0. */
	private void drive(double metres, int seconds) {
		lat += metres / 111195;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(LONGITUDE);
		location.setAccuracy(5);
		location.setSpeed((float) metres / seconds);
		location.setSpeedAccuracyMetersPerSecond(1);
		location.setBearing(0);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		settle();
	}

	/** What the TTS engine said: it starts each engine the app opens, as the device's engine does. */
	private List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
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
		Notification notification = shadowOf(trip.get()).getLastForegroundNotification();
		assertEquals(main.getString(R.string.notification_driving), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, notification.actions.length);
		assertTrue(spoken().contains(main.getString(R.string.drive_tts_start_trip)));

		clickView(R.id.flip_view_driving);
		stopped();
		assertFalse(main.isDriveMode());
		assertEquals(View.VISIBLE, main.findViewById(R.id.flip_view_browsing).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.flip_view_driving).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ft_drive_settings).getVisibility());
		assertTrue(spoken().toString(), spoken().contains(main.getString(R.string.drive_tts_cancel_trip)));
	}

	@Test
	public void liveTripShowsDistanceDurationAndThePath() throws Exception {
		startDriving();
		drive(0, 1);
		drive(500, 40);
		drive(500, 40);
		idleUntil(() -> row(R.string.distance).contains("1.0 km"), "the distance row: " + rows());
		assertTrue(rows().toString(), row(R.string.eta).contains("1 min"));
		int longest = 0;
		for (Object line : map().polylines()) {
			longest = Math.max(longest, ((List<?>) map().property(line, "points")).size());
		}
		assertEquals(3, longest);

		clickView(R.id.flip_view_driving);
		stopped();
		idleUntil(() -> menu() instanceof DriveFragment && ((DriveFragment) menu()).isResults(), "the trip results");
		clickRow(R.id.mode_discard);
		assertTrue(menu() instanceof HomeFragment);
	}

	@Test
	public void nearbyIncidentsAreSpokenDuringATrip() throws Exception {
		startDriving();
		drive(0, 1);
		lat = -27.4650; // towards the crash on the Story Bridge, 600 m east of here
		drive(500, 30);
		idleUntil(() -> spoken().stream().anyMatch(s -> s.contains("Crash near Story Bridge")), "the crash to be spoken: " + spoken());
		assertTrue(rows().toString(), rows().stream().anyMatch(r -> r.contains("Crash")));
	}

	@Test
	public void idleTripAsksAndEndsOnRequest() throws Exception {
		startDriving();
		drive(0, 1);
		for (int answer : new int[] {R.id.move_yes, R.id.move_end_trip}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
			launch(MainActivity.LAUNCH_ACTION_WARN_IDLE);
			MoveIdleFragment idle = (MoveIdleFragment) main.getSupportFragmentManager().findFragmentByTag(MoveIdleFragment.class.getSimpleName());
			assertTrue(idle.getDialog().isShowing());
			idle.getDialog().findViewById(answer).performClick();
			settle();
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
		idleUntil(() -> String.valueOf(read("channels/user_content.json")).contains("Route"), "the route on the server");
	}

	@Test
	public void driveSettingsSwitchAnAlertOff() throws Exception {
		startDriving();
		clickView(R.id.ft_drive_settings);
		RecyclerView list = main.findViewById(R.id.my_recycler_view);
		list.findViewHolderForAdapterPosition(1).itemView.performClick(); // congestion
		settle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(CitsAlert.Congestion1.name(), true));
		clickView(R.id.done_drive_mode_settings);
		assertNull(main.findViewById(R.id.my_recycler_view));
	}

	@Test
	public void citsAlertIsShownWhileDriving() throws Exception {
		FirebaseRemoteConfig.publish(Collections.singletonMap("cits_enabled", true));
		main = startAtHome();
		StringBuilder path = new StringBuilder();
		for (int i = 0; i <= 20; i++) {
			path.append(i == 0 ? "" : ",").append("[").append(LONGITUDE).append(",").append(LATITUDE + 0.01 - i * 0.001).append("]");
		}
		Map<String, Object> queue = new HashMap<>();
		queue.put("docid", "Incident|cits-queue");
		queue.put("type", "Incident");
		queue.put("incident_type", "TMRboq");
		queue.put("incident_active", true);
		queue.put("title", "Queue");
		queue.put("centre_x", LONGITUDE);
		queue.put("centre_y", LATITUDE + 0.01);
		queue.put("heading", 0);
		// stamped after the app's last sync time (which is taken when its sync ends)
		queue.put("mtime", System.currentTimeMillis() / 1000 + 3600);
		queue.put("approach_path", "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + path + "]}}");
		server().put("incidents", queue);
		// the user leaves the app and comes back, which syncs the incidents (as the system does it)
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "home"));
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performRestart", ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "launcher"));
		idleUntil(() -> !main.getCellar().find(Incident.class, Incident.Predicates.isCits(), CachingDataSource.SearchMode.LocalOnly).isEmpty(), "the synced queue");
		startTrip();
		for (int i = 0; i < 3; i++) {
			drive(111.195, 5); // 80 km/h north, towards the queue
		}
		launch(MainActivity.LAUNCH_ACTION_CITS);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(main.getString(CitsAlert.Congestion1.iconAndTitle(false).second), ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
		String ahead = ((TextView) alert.findViewById(R.id.alert_sub_title)).getText().toString();
		assertTrue(ahead, ahead.matches("Ahead in 9\\d\\d m")); // the first check inside the 1000 m ring
		assertTrue(spoken().toString(), spoken().stream().anyMatch(s -> s.startsWith(main.getString(CitsAlert.Congestion1.iconAndTitle(false).second))));
	}

	/** Hands the intent the app started with this action to the running MainActivity (singleTask), marshalled as the system does. */
	private void launch(String action) {
		Intent next;
		do {
			next = shadowOf(app).getNextStartedActivity();
			assertNotNull("No activity started with " + action, next);
		} while (!action.equals(next.getAction()));
		Parcel parcel = Parcel.obtain();
		next.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		main.onNewIntent(Intent.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		settle();
	}

	private Object read(String name) {
		try {
			return server().read(name);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
