package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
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
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.gov.priravex.tmr.traffic.data.TripService;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of a trip, for tests that extend it (DriveJobsTest, LaunchAndTabRowsTest): the test
 * plays the system's part for TripService (startTrip, stopped), moves the device (drive), takes the
 * user away from the app and back (leave, back) and hands MainActivity the intents it is started with.
 */
@Config(shadows = TripHost.ReceiverContext.class)
public abstract class TripHost extends AppHost {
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

	protected final Application app = RuntimeEnvironment.getApplication();
	protected ServiceController<TripService> trip;
	protected MainActivity main;
	protected double lat = LATITUDE;

	@After
	public void tearDown() {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		FirebaseRemoteConfig.publish(Collections.emptyMap());
	}

	/** Drive tab, "Start driving", OK; the system creates, starts and binds TripService as the app asks. */
	protected void startTrip() {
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
	protected void stopped() {
		Intent stop = shadowOf(app).getNextStoppedService();
		assertNotNull("TripService stopped", stop);
		assertEquals(TripService.class.getName(), stop.getComponent().getClassName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		trip.destroy();
		main.onServiceDisconnected(new ComponentName(app, TripService.class));
		settle();
	}

	/** The device moves north by metres, seconds later, at speed along bearing 0. */
	protected void drive(double metres, int seconds) {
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
	protected static Map<String, Object> queue() {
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
	/**
	 * With cits_enabled published, starts on Home, syncs a traffic queue ahead (the user leaves the
	 * app and comes back, which syncs the incidents), starts a trip and drives towards the queue at
	 * 80 km/h; returns the CITS alert handed to MainActivity.
	 */
	protected Dialog driveTowardsACitsQueue() throws Exception {
		FirebaseRemoteConfig.publish(Collections.singletonMap("cits_enabled", true));
		main = startAtHome();
		server().put("incidents", queue());
		// a variable roadworks limit behind the device, which each location check reads as well
		Map<String, Object> limit = new HashMap<>(queue());
		limit.put("docid", "Incident|cits-limit");
		limit.put("incident_type", "TMRvsl");
		limit.put("category", "variable");
		limit.put("safety_usage", "roadworks");
		limit.put("speed_value", 100);
		limit.put("centre_y", LATITUDE - 0.01);
		server().put("incidents", limit);
		leave();
		back();
		idleUntil(() -> !main.getCellar().find(Incident.class, Incident.Predicates.isCits(), CachingDataSource.SearchMode.LocalOnly).isEmpty(), "the synced queue");
		startTrip();
		for (int i = 0; i < 3; i++) {
			drive(111.195, 5);
		}
		launch(MainActivity.LAUNCH_ACTION_CITS);
		return ShadowDialog.getLatestDialog();
	}

	protected void leave() {
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "home"));
		settle();
	}

	/** The user comes back to the app (as the system restarts and resumes it). */
	protected void back() {
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performRestart", ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "launcher"));
		settle();
	}

	/** Hands the intent the app started with this action to the running MainActivity (singleTask). */
	protected void launch(String action) {
		Intent next;
		do {
			next = shadowOf(app).getNextStartedActivity();
			assertNotNull("No activity started with " + action, next);
		} while (!action.equals(next.getAction()));
		newIntent(next);
	}
}
