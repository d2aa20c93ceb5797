package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.bravarel.cellar.types.Bottle;
import au.gov.priravex.tmr.traffic.data.MessagingService;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.fragments.TripsFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.RouteListFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.ViewRouteFragment;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.google.maps.android.PolyUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trip launch actions (end trip, discard, dismiss CITS), and the showItem ids and the Back
 * row that reach their tabs (navigation_drive, miMapHome, map_menu_item, menu_back_check).
 * TripService runs as in DriveJobsTest: the test plays the system's part.
 */
public class LaunchAndTabRowsTest extends TripHost {
	/** A CITS alert goes once the queue is passed; the notification's end (deferred until the service binds again) and discard actions. */
	@Test
	public void tripLaunchActionsDismissTheAlertEndAndDiscard() throws Exception {
		Dialog alert = driveTowardsACitsQueue();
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
		main.showItem(R.id.ft_home, false); // the tab bar is hidden during a trip: the app's own switch
		settle();
		idleUntil(() -> top() instanceof HomeFragment, "HomeFragment");
		newIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
		idleUntil(() -> top() instanceof TripsFragment, "TripsFragment");
		stopped();
		assertFalse(main.isDriveMode());
	}

	/** The Plan tab's drive row, My routes' add row, an ended incident's OK and the Back row each reach their tab. */
	@Test
	public void rowsReachTheirTabs() throws Exception {
		main = startAtHome();
		clickView(R.id.ft_plan);
		clickRow(R.id.menu_routes_drive);
		idleUntil(() -> top() instanceof TripsFragment, "TripsFragment");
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
		idleUntil(() -> top() instanceof HomeFragment, "HomeFragment");
		assertEquals(View.VISIBLE, main.getFilterMenu().getVisibility());

		clickRow(R.id.all_incidents);
		assertFalse(top() instanceof HomeFragment);
		clickRow(R.id.menu_back_check);
		idleUntil(() -> top() instanceof HomeFragment, "HomeFragment");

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
		AlertDialog endedAlert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.error_incident_is_not_active_title),
				((TextView) endedAlert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		endedAlert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		idleUntil(() -> top() instanceof HomeFragment, "HomeFragment");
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
