package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.types.Bottle;
import au.gov.priravex.tmr.traffic.data.MessagingService;
import au.gov.priravex.tmr.traffic.data.TripService;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.fragments.TripsFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.RouteListFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.ViewRouteFragment;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.maps.android.PolyUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The trip launch actions of J44 (end trip, discard, dismiss CITS), and the showItem ids and the
 * Back row joined by issue 10 (navigation_drive, miMapHome, map_menu_item, menu_back_check).
 * TripService runs as in DriveJobsTest: the test plays the system's part.
 */
@Config(shadows = DriveJobsTest.ReceiverContext.class)
public class LaunchAndJoinsTest extends AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TripService> trip;
	private MainActivity main;
	private double lat = LATITUDE;

	@After
	public void tearDown() {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		FirebaseRemoteConfig.publish(Collections.emptyMap());
	}

	/** J44: a CITS alert goes once the queue is passed; the notification's end (deferred until the service binds again) and discard actions. */
	@Test
	public void tripLaunchActionsDismissTheAlertEndAndDiscard() throws Exception {
		FirebaseRemoteConfig.publish(Collections.singletonMap("cits_enabled", true));
		main = startAtHome();
		server().put("incidents", queue());
		// the user leaves the app and comes back, which syncs the incidents
		leave();
		back();
		idleUntil(() -> !main.getCellar().find(Incident.class, Incident.Predicates.isCits(), CachingDataSource.SearchMode.LocalOnly).isEmpty(), "the synced queue");

		startTrip();
		for (int i = 0; i < 3; i++) {
			drive(111.195, 5); // 80 km/h north, towards the queue
		}
		launch(MainActivity.LAUNCH_ACTION_CITS);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		drive(1500, 60); // past the queue
		launch(MainActivity.LAUNCH_ACTION_DISMISS_CITS);
		assertFalse(alert.isShowing());

		// away from the app the binder is let go; "End journey" in the notification waits for the next one
		leave();
		Notification notification = shadowOf(trip.get()).getLastForegroundNotification();
		newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
		assertNull("nothing stopped before the bind", shadowOf(app).getNextStoppedService());
		back();
		stopped();
		assertFalse(main.isDriveMode());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.flip_view_driving).getVisibility());

		// a new trip, then "Disable" in the notification: the Drive tab, the trip over
		startTrip();
		notification = shadowOf(trip.get()).getLastForegroundNotification();
		clickView(R.id.ft_home);
		assertTrue(top() instanceof HomeFragment);
		newIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
		assertTrue(top() instanceof TripsFragment);
		stopped();
		assertFalse(main.isDriveMode());
	}

	/** Issue 10: the Plan tab's drive row, My routes' add row, an ended incident's OK and the Back row each reach their tab. */
	@Test
	public void joinedRowsReachTheirTabs() throws Exception {
		main = startAtHome();
		clickView(R.id.ft_plan);
		clickRow(R.id.menu_routes_drive);
		assertTrue(top() instanceof TripsFragment);
		assertEquals(View.INVISIBLE, main.getFilterMenu().getVisibility());

		// a route saved on another device, deleted here: My routes then offers to add one
		Map<String, Object> route = new HashMap<>();
		route.put("docid", "Route|elsewhere");
		route.put("type", "Route");
		route.put("mtime", System.currentTimeMillis() / 1000 + 1);
		route.put("route_name", "Commute");
		route.put("mode", 0);
		route.put("start_address", "Brisbane City");
		route.put("end_address", "South Brisbane");
		route.put("encoded_path", PolyUtil.encode(Arrays.asList(new LatLng(LATITUDE, LONGITUDE), new LatLng(-27.4766, 153.0212))));
		server().put("user_content", route);
		leave();
		back();
		idleUntil(() -> MoveCellar.getInstance(main).getLocal(Bottle.class, "Route|elsewhere") != null, "the synced route");
		clickView(R.id.ft_plan);
		clickRow(R.id.menu_routes_group);
		idleUntil(() -> rows().stream().anyMatch(row -> row.startsWith("Commute")), "the route in " + rows());
		clickRowWith("Commute");
		assertTrue(menu() instanceof ViewRouteFragment);
		clickRow(R.id.delete_menu_item);
		assertTrue(menu() instanceof RouteListFragment);
		idleUntil(() -> rows().contains(main.getString(R.string.add_route_title) + " " + main.getString(R.string.add_route_summary)), "the add row in " + rows());
		clickRow(R.id.menu_item_add_route);
		assertTrue(top() instanceof HomeFragment);
		assertEquals(View.VISIBLE, main.getFilterMenu().getVisibility());

		clickRow(R.id.all_incidents);
		assertFalse(top() instanceof HomeFragment);
		clickRow(R.id.menu_back_check);
		assertTrue(top() instanceof HomeFragment);

		// a push about an incident that has since ended
		Map<String, Object> ended = new HashMap<>();
		ended.put("docid", "Incident|ended");
		ended.put("type", "Incident");
		ended.put("mtime", System.currentTimeMillis() / 1000 + 1);
		ended.put("incident_type", "TMRc");
		ended.put("incident_active", false);
		ended.put("title", "Crash");
		ended.put("centre_x", LONGITUDE);
		ended.put("centre_y", LATITUDE);
		server().put("incidents", ended);
		leave();
		back();
		idleUntil(() -> MoveCellar.getInstance(main).getLocal(Bottle.class, "Incident|ended") != null, "the synced incident");
		RemoteMessage message = new RemoteMessage.Builder("device").addData("alert", "Crash cleared")
				.addData("incident_type", "TMRc").addData("docid", "Incident|ended").build();
		Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(message);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), "the ended incident's alert");
		AlertDialog ended2 = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.error_incident_is_not_active_title),
				((TextView) ended2.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		ended2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(top() instanceof HomeFragment);
	}

	/** Drive tab, "Start driving", OK; the system creates, starts and binds TripService as the app asks (as in DriveJobsTest). */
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

	/** The system's part once the app has stopped TripService: it goes, and its clients hear so. */
	private void stopped() {
		Intent stop = shadowOf(app).getNextStoppedService();
		assertNotNull("TripService stopped", stop);
		assertEquals(TripService.class.getName(), stop.getComponent().getClassName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		trip.destroy();
		main.onServiceDisconnected(new ComponentName(app, TripService.class));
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

	/** A traffic queue 1.1 km north of the device, its approach path running south from it. */
	private static Map<String, Object> queue() {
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
		return queue;
	}

	/** The user leaves the app (as the system pauses and stops it). */
	private void leave() {
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "home"));
		settle();
	}

	/** The user comes back to the app (as the system restarts and resumes it). */
	private void back() {
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performRestart", ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "launcher"));
		settle();
	}

	/** Hands the intent the app started with this action to the running MainActivity (singleTask). */
	private void launch(String action) {
		Intent next;
		do {
			next = shadowOf(app).getNextStartedActivity();
			assertNotNull("No activity started with " + action, next);
		} while (!action.equals(next.getAction()));
		newIntent(next);
	}

	/** Delivers an intent to the running MainActivity, marshalled as the system does. */
	private void newIntent(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		main.onNewIntent(Intent.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		settle();
	}

	/** Clicks the first row of the top menu whose text contains this. */
	private static void clickRowWith(String text) {
		android.widget.ListView list = menu().getListView();
		for (int i = 0; i < rows().size(); i++) {
			if (rows().get(i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("No row with " + text + " in " + rows());
	}
}
