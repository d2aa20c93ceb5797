/*
 * Runs the app's main activity under Robolectric through AppHost and walks through Home tab rows
 * and the Plan tab's car parks as a user would. It checks the rows shown, the map camera, the
 * markers and what the test server records. Each test starts at Home and keeps the activity in the
 * static main, which the helpers use. Data is added by putting documents on server channels or
 * writing server files, and synced documents are awaited after a simulated pause and resume. Rows
 * are read as text and clicked by their text or view id, and later results are awaited through
 * idleUntil with a message for failures.
 */
package au.gov.priravex.tmr.traffic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import au.com.bravarel.cellar.types.Bottle;
import au.gov.priravex.tmr.traffic.AppHost;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.cameras.CameraImageFragment;
import au.gov.priravex.tmr.traffic.fragments.cameras.CamerasFullSizeImageFragment;
import au.gov.priravex.tmr.traffic.fragments.report.ReportBasicIncidentFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import host.HostCalendar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The jobs that start from a row of the Home tab, and the car park rows of the Plan tab,
 * each as a user goes through it.
 */
public class HomeJobsTest extends AppHost {
	private static final String CASSOWARY = "Report a cassowary sighting";
	private static final double CAIRNS_LAT = -16.9186, CAIRNS_LNG = 145.7781;
	/**
	 * Set by each test from startAtHome and read by static helpers such as syncAfterResume and
	 * clickText.
	 */
	private static MainActivity main;

	/** The cassowary row only inside the region; nearby, all and favourite-place counts. */
	@Test
	public void homeShowsTheCassowaryRowInItsRegionAndTheCounts() throws Exception {
		main = startAtHome();
		// At the starting location, the first Home screen shows 2 incidents nearby.
		idleUntil(() -> rows().contains("Incidents nearby 2"), "the nearby count on the first Home screen: " + rows());
		assertFalse(rows().contains(CASSOWARY));
		setLocation(CAIRNS_LAT, CAIRNS_LNG); // in the Wet Tropics region
		// A fix in Cairns adds the cassowary row as the fourth row (index 3).
		idleUntil(() -> rows().indexOf(CASSOWARY) == 3, "the cassowary row in " + rows());
		setLocation(LATITUDE, LONGITUDE);
		// Back at the starting location, the row is dropped again.
		idleUntil(() -> !rows().contains(CASSOWARY), "the cassowary row to go");

		// a saved place in Milton: the roadworks there are within 1,500 m
		server().put("user_content", doc("Place|work", "Place", "label", "Work", "address", "Milton QLD 4064",
				"latitude", -27.4760, "longitude", 153.0030, "radius", 1000));
		// Returns once the place document is in the local store after the resume sync.
		syncAfterResume("Place|work");
		// Home again (its list is built anew), now with a location fix and the synced place
		clickRow(R.id.all_incidents);
		back();
		idleUntil(() -> rows().containsAll(Arrays.asList("Incidents nearby 2", "All incidents 6", "Work 1")), "the counts of Home");
		List<String> rows = rows();
		// The Work row sits directly below the favourites heading.
		assertEquals("Your favourites", rows.get(rows.indexOf("Work 1") - 1));
	}

	/** Incidents within 1,500 m, nearest first, in red alert / current / future sections, framed with the user. */
	@Test
	public void nearbyListsIncidentsInSectionsAndFramesThem() throws Exception {
		main = startAtHome();
		// Incident times are in seconds, so the clock is divided by 1000; the red alert began 10
		// min ago and the roadworks start a day from now.
		long now = System.currentTimeMillis() / 1000;
		server().put("incidents", incident("near-red", "hm", "Hazardous material", "Albert St, Brisbane City", -27.4710, 153.0260,
				now - 600, "incident_priority", "Red Alert"));
		server().put("incidents", incident("near-future", "r", "Roadworks", "George St, Brisbane City", -27.4680, 153.0280, now + 86400));
		server().put("incidents", incident("far", "c", "Crash", "Logan Rd, Mount Gravatt", -27.5380, 153.0800, now - 600));
		// Home counted them at its first fix; the user opens the list once that count is 10 s old
		main.getCellar().getPreferences().edit().putLong("key_nearby_access_time", System.currentTimeMillis() - 10_000).commit();

		clickRow(R.id.incidents_nearby);
		idleUntil(() -> rows().size() > 2, "the nearby incidents");
		// The far Mount Gravatt crash is left out; the loading zone and the Story Bridge crash are
		// not added here and appear under Current.
		assertEquals(Arrays.asList("Back", "Happening now", "Hazardous material Albert St, Brisbane City",
				"Current", "Loading zone Loading zone", "Crash Story Bridge, Kangaroo Point",
				"Future", "Roadworks George St, Brisbane City"), rows());
		LatLngBounds shown = main.getMap().getProjection().getVisibleRegion().latLngBounds;
		// The user's position, the Story Bridge crash and the future roadworks must all lie in the
		// visible map region.
		for (LatLng point : new LatLng[] {new LatLng(LATITUDE, LONGITUDE), new LatLng(-27.4637, 153.0357), new LatLng(-27.4680, 153.0280)}) {
			assertTrue(point + " in " + shown, shown.contains(point));
		}
		assertFalse(shown.contains(new LatLng(-27.5380, 153.0800))); // framed close in: the crash 8 km off is out of sight
	}

	/** All incidents, one opened in full, centred on the map; it is then marked read (its title no longer bold). */
	@Test
	public void allIncidentsOpensTheDetailAndMarksItRead() throws Exception {
		main = startAtHome();
		clickRow(R.id.all_incidents);
		String crash = "Crash Story Bridge, Kangaroo Point";
		assertEquals(Arrays.asList("Back", "Loading zone Loading zone", crash, "Roadworks Coronation Drive, Milton",
				"Debris Pacific Motorway, Woolloongabba", "Bridge Breakfast Creek Bridge, Newstead",
				"Restriction entry point Restriction entry point"), rows());
		assertTrue(bold(crash));
		// Keeps the list's zoom so it can be compared after coming back from the detail.
		float zoom = map().camera().zoom;

		clickText(crash);
		assertEquals(Arrays.asList("Back", "CRASH", "Location Story Bridge, Kangaroo Point", "Description Crash"), rows());
		// Opening the detail zooms to 15 and centres on the crash at -27.4637.
		assertEquals(15f, map().camera().zoom, 0.01);
		assertEquals(-27.4637, map().camera().target.latitude, 1e-4);

		back();
		// Going back restores the earlier zoom; the crash title is now plain while Debris stays
		// bold.
		assertEquals(zoom, map().camera().zoom, 0.01);
		assertFalse(bold(crash));
		assertTrue(bold("Debris"));
	}

	/** The freight rows of Home open their lists, each row its own detail screen. */
	@Test
	public void freightRowsOpenBridgesEntryPointsAndLoadingZones() throws Exception {
		main = startAtHome();
		clickRow(R.id.bridges);
		assertEquals(Arrays.asList("Back", "Bridge Breakfast Creek Bridge, Newstead"), rows());
		// The camera centres near the bridge, within 0.01 degrees.
		assertEquals(-27.4420, map().camera().target.latitude, 0.01);
		clickText("Bridge");
		assertEquals(Arrays.asList("Back", "BRIDGE", "Location Breakfast Creek Bridge, Newstead", "Description Load limit 42.5 t"), rows());
		// Two backs: from the detail to the list, then from the list to Home.
		back();
		back();

		clickRow(R.id.restriction_entry_points);
		clickText("Restriction entry point");
		assertEquals(Arrays.asList("Back", "RESTRICTION ENTRY POINT", "Restriction Type Entry point",
				"Route Name 23-metre B-doubles only\nType 1 Road Trains and lower"), rows());
		back();
		back();

		clickRow(R.id.loading_zones);
		clickText("Loading zone");
		assertEquals(Arrays.asList("Back", "LOADING ZONE", "Description Loading zone, 7am to 9am",
				"Location Albert Street, Brisbane City", "Number of Loading Bay Spaces 3"), rows());
	}

	/** This week's appointments that geocode, and an appointment with the incidents within 2 km of it. */
	@Test
	public void calendarListsAppointmentsAndTheIncidentsNearThem() throws Exception {
		main = startAtHome();
		// Three events tomorrow: one with a street address, one whose location has no address, and
		// one in a second calendar created with false.
		long calendar = HostCalendar.addCalendar("Personal", true);
		long tomorrow = System.currentTimeMillis() + 86400000L;
		HostCalendar.addEvent(calendar, "Footy", "40 Castlemaine St, Milton QLD 4064", tomorrow, tomorrow + 7200000L);
		HostCalendar.addEvent(calendar, "Somewhere", "Nowhere at all", tomorrow, tomorrow + 3600000L);
		HostCalendar.addEvent(HostCalendar.addCalendar("Holidays", false), "Not mine", "Suncorp Stadium", tomorrow, tomorrow + 3600000L);

		// Opening a list and going back rebuilds Home, so its calendar count is refreshed.
		clickRow(R.id.all_incidents);
		back();
		idleUntil(() -> rows().contains("Events calendar 2"), "the calendar count in " + rows());
		clickRow(R.id.calendar);
		idleUntil(() -> !rows().get(1).startsWith("Loading"), "the appointments");
		// Only one appointment follows the first row, and it is Footy.
		assertEquals(rows().toString(), 2, rows().size());
		assertTrue(rows().get(1), rows().get(1).startsWith("Footy ") && rows().get(1).endsWith("40 Castlemaine St, Milton QLD 4064"));

		clickText("Footy");
		idleUntil(() -> rows().size() > 4, "the incidents near the appointment");
		List<String> rows = rows();
		assertEquals("Footy Personal", rows.get(1));
		assertEquals("40 Castlemaine St, Milton QLD 4064", rows.get(2));
		// Rows from index 4 on are compared as a set, so their order is not checked.
		assertEquals(new HashSet<>(Arrays.asList("Loading zone Loading zone", "Roadworks Coronation Drive, Milton")), new HashSet<>(rows.subList(4, rows.size())));
	}

	/** Cameras grouped by suburb, a camera's live image, and the image full size. */
	@Test
	public void camerasByAreaOpenTheirImageAndTheImageFullSize() throws Exception {
		main = startAtHome();
		// Adds a second Milton camera to the server's cameras.json and writes the file back before
		// the list opens.
		JSONObject feed = (JSONObject) server().read("cameras.json");
		Map<String, Object> camera = new HashMap<>();
		camera.put("type", "Feature");
		camera.put("geometry", point(153.0020, -27.4700));
		camera.put("properties", fields("id", "start-cam-3", "description", "Milton - Milton Road", "locality", "Milton", "direction", "South"));
		((List<Object>) feed.get("features")).add(camera);
		write("cameras.json", feed.toJSONString());

		clickRow(R.id.cameras);
		ExpandableListView list = top().getView().findViewById(R.id.checkbox_listview);
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2, "the camera groups");
		assertEquals(Arrays.asList("Kangaroo Point", "Milton"), Arrays.asList(groupText(list, 0), groupText(list, 1)));
		list.expandGroup(1);
		assertEquals("Milton Road", childText(list, 1, 1));
		// performItemClick takes a position in the flattened list of visible group and child rows,
		// so the packed child position is converted first.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		settle();

		CameraImageFragment image = (CameraImageFragment) main.getSupportFragmentManager().findFragmentByTag("camera_image");
		assertEquals("Milton - Milton Road", ((TextView) image.getView().findViewById(R.id.camera_name)).getText().toString());
		ImageView picture = image.getView().findViewById(R.id.camera_image);
		idleUntil(() -> picture.getDrawable() != null, "the camera image");
		// The image shown is 320 pixels wide, and the map centres on the camera at zoom 15.
		assertEquals(320, picture.getDrawable().getIntrinsicWidth());
		assertEquals(15f, map().camera().zoom, 0.01);
		assertEquals(153.0020, map().camera().target.longitude, 1e-4);

		picture.performClick();
		settle();
		CamerasFullSizeImageFragment full = (CamerasFullSizeImageFragment) main.getSupportFragmentManager().findFragmentByTag(CamerasFullSizeImageFragment.TAG);
		assertEquals("Milton - Milton Road", ((TextView) full.getView().findViewById(R.id.camera_name)).getText().toString());
		idleUntil(() -> ((ImageView) full.getView().findViewById(R.id.camera_image)).getDrawable() != null, "the full size image");
	}

	/** The Global Events and Major Projects rows of Home list what the incidents and major_projects channels hold; the projects get their pins. */
	@Test
	public void globalEventsAndMajorProjectsRowsListTheirItems() throws Exception {
		main = startAtHome();
		long now = System.currentTimeMillis() / 1000;
		server().put("incidents", incident("ekka", "ge", "Global event", "Bowen Hills", -27.4510, 153.0330, now - 3600));
		// An 8x8 PNG is written into the server's files folder; the icon document names it and
		// gives its length.
		File png = new File(server().dataDir(), "files/crr.png");
		png.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		server().put("major_projects", doc("MapIcon|crr", "MapIcon", "name", "CRR", "filename", "crr.png", "mimetype", "image/png",
				"length", png.length(), "src_density", 160L));
		server().put("major_projects", doc("Project|crr", "Project", "title", "Cross River Rail", "tagline", "A new rail line",
				"description", "Four new stations", "url", "https://example.org/crr", "incident_active", true,
				"start_timestamp", now - 86400, "centre_x", 153.0240, "centre_y", -27.4750,
				"map_icon", fields("docid", "MapIcon|crr"), "listing_icon", fields("docid", "MapIcon|crr")));
		// Waits for both the incident and the project to reach the local store.
		syncAfterResume("Incident|ekka", "Project|crr");

		clickRow(R.id.global_events);
		idleUntil(() -> rows().size() > 1 && !rows().get(1).startsWith("Loading"), "the global events");
		assertEquals(Arrays.asList("Back", "Global event Bowen Hills"), rows());
		back();

		clickRow(R.id.projects);
		idleUntil(() -> rows().contains("Cross River Rail A new rail line"), "the projects in " + rows());
		idleUntil(() -> ((ImageView) row("Cross River Rail").findViewById(android.R.id.icon)).getDrawable() != null, "the project's icon");
		// The project's map marker uses the 8x8 bitmap icon.
		assertEquals("bitmap:8x8", map().property(marker("Cross River Rail"), "icon"));
		clickText("Cross River Rail");
		assertEquals("PROJECT", rows().get(1));
		assertEquals("Description Cross River Rail", rows().get(2));
	}

	/** The Plan tab's car park rows: the favourites' add row, all car parks with their pins, a car park's detail, made a favourite. */
	@Test
	public void carParksAreListedShownAndKeptAsFavourites() throws Exception {
		main = startAtHome();
		server().put("carparks", doc("CarPark|kgs", "CarPark", "name", "King George Square", "location_string", "Adelaide St, Brisbane City",
				"centre_x", 153.0238, "centre_y", -27.4682, "current_free_spaces", 120, "total_spaces", 400));
		clickView(R.id.ft_plan);
		clickRow(R.id.menu_car_parks_group);
		idleUntil(() -> rows().contains("Add a favourite car park"), "the favourites' add row in " + rows());
		clickRow(R.id.car_parks_add_item);
		String carPark = "KING GEORGE SQUARE Adelaide St, Brisbane City";
		idleUntil(() -> rows().contains(carPark), "the car parks in " + rows());
		// The car park's marker uses the car_park_empty drawable.
		assertEquals("resource:" + R.drawable.car_park_empty, map().property(marker("King George Square"), "icon"));

		clickText(carPark);
		assertEquals(Arrays.asList("Back", "Car park", "King George Square Adelaide St, Brisbane City", "Available Bays: 120",
				"Total Bays: 400", "Actions", "Add to favourites"), rows());
		clickRow(R.id.car_park_add_favourite);
		back();
		idleUntil(() -> rows().contains(carPark), "the favourite car parks in " + rows());
		// After the car park is added, the favourites list shows it under its heading.
		assertEquals(Arrays.asList("Back", "Favourite car parks", carPark), rows());
	}

	/** The cassowary row's dialog, the report screen at the map pin, and reports the server records, without and with a photo. */
	@Test
	public void cassowaryReportAtThePinReachesTheServer() throws Exception {
		main = startAtHome();
		setLocation(CAIRNS_LAT, CAIRNS_LNG);
		idleUntil(() -> rows().contains(CASSOWARY), "the cassowary row");
		clickView(R.id.map_my_location); // the map goes to the user, in Cairns
		clickRow(R.id.report_cassowary);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button of the dialog raised by the cassowary row opens the report screen.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		idleUntil(() -> top() instanceof ReportBasicIncidentFragment, "ReportBasicIncidentFragment");
		settle();
		View pin = main.findViewById(R.id.default_op_pin);
		assertTrue("the report's pin is shown", pin.isShown());
		int[] tip = new int[2], content = new int[2];
		pin.getLocationInWindow(tip);
		main.getView().getLocationInWindow(content);
		// The pin's tip is its bottom centre; its window position minus the content view's window
		// position gives the screen point projected to a map position.
		LatLng underPin = main.getMap().getProjection().fromScreenLocation(new Point(tip[0] - content[0] + pin.getWidth() / 2, tip[1] - content[1] + pin.getHeight()));

		TextView address = top().getView().findViewById(R.id.basic_incident_location_text);
		idleUntil(() -> address.getText().toString().equals("Cairns City QLD 4870"), "the address of the pin, now " + address.getText());
		top().getView().findViewById(R.id.submit_form).performClick();
		// Waits for a new dialog, other than the cassowary one, to be showing.
		idleUntil(() -> ShadowDialog.getLatestDialog() != alert && ShadowDialog.getLatestDialog().isShowing(), "the answer");
		androidx.appcompat.app.AlertDialog done = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Report sent", ((TextView) done.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		List<?> reports = (List<?>) server().read("reports.json");
		assertEquals(1, reports.size());
		Map<?, ?> location = (Map<?, ?>) ((Map<?, ?>) reports.get(0)).get("location");
		// The report's location is within 0.05 degrees of Cairns and within 1e-4 of the point
		// under the pin.
		assertEquals(CAIRNS_LAT, ((Number) location.get("latitude")).doubleValue(), 0.05);
		assertEquals(CAIRNS_LNG, ((Number) location.get("longitude")).doubleValue(), 0.05);
		assertEquals("reported where the pin stands", underPin.latitude, ((Number) location.get("latitude")).doubleValue(), 1e-4);
		assertEquals(underPin.longitude, ((Number) location.get("longitude")).doubleValue(), 1e-4);
		assertFalse(((Map<?, ?>) reports.get(0)).containsKey("photo"));

		// back on the report, the user adds a photo picked in the gallery app, sees it, and sends it
		done.onBackPressed();
		clickView(R.id.basic_incident_photo_button);
		ComponentName gallery = new ComponentName("gallery", "gallery.Pick");
		// Registers a gallery activity that handles ACTION_GET_CONTENT for images, so the pick
		// intent resolves.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(gallery);
		IntentFilter picks = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
		picks.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(gallery, picks);
		clickView(R.id.select_from_gallery_button);
		// Robolectric's MediaStore reads any picked image as a blank 100 x 100 bitmap
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		// Answers the activity started for a result with the picked image URI.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		clickView(R.id.add_btn);
		idleUntil(() -> top() instanceof ReportBasicIncidentFragment, "the report again");
		ImageView shown = top().getView().findViewById(R.id.basic_incident_photo);
		assertEquals(100, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		clickView(R.id.submit_form);
		idleUntil(() -> ShadowDialog.getLatestDialog() != done && ShadowDialog.getLatestDialog().isShowing(), "the answer with the photo");
		reports = (List<?>) server().read("reports.json");
		assertEquals(2, reports.size());
		// The photo arrives as Base64; once decoded, it is the 100-pixel-high image.
		byte[] sent = Base64.getDecoder().decode((String) ((Map<?, ?>) reports.get(1)).get("photo"));
		assertEquals(100, ImageIO.read(new ByteArrayInputStream(sent)).getHeight());
		assertNull("the next report starts without the photo", main.getImageSelectedForReport());

		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming the answer returns to Home.
		assertTrue(menu() instanceof HomeFragment);
	}

	// helpers

	private static Map<String, Object> point(double lng, double lat) {
		// GeoJSON order: longitude first, then latitude.
		return fields("type", "Point", "coordinates", Arrays.asList(lng, lat));
	}

	/**
	 * Turns the field pairs into a document and then sets docid, type and mtime over them.
	 */
	private static Map<String, Object> doc(String docid, String type, Object... fields) {
		Map<String, Object> doc = fields(fields);
		doc.put("docid", docid);
		doc.put("type", type);
		// a second on, so the next sync (from = the last one's second) takes it
		doc.put("mtime", System.currentTimeMillis() / 1000 + 1);
		return doc;
	}

	private static Map<String, Object> incident(String id, String type, String label, String location, double lat, double lng, long start, Object... more) {
		// The extra fields go in first and the standard incident fields are put over them, so more
		// cannot replace those.
		Map<String, Object> doc = doc("Incident|" + id, "Incident", more);
		doc.putAll(fields("source", "test", "source_id", id, "incident_type", type, "type_string", label, "title", label,
				"location_string", location, "incident_active", true, "start_timestamp", start, "centre_x", lng, "centre_y", lat));
		return doc;
	}

	private static void write(String name, String text) throws Exception {
		// Replaces a file in the server's data folder with the text as UTF-8.
		java.nio.file.Files.write(new File(server().dataDir(), name).toPath(), text.getBytes("UTF-8"));
	}

	/** The user leaves the app and comes back; the app syncs its channels on resume. */
	private static void syncAfterResume(String... docids) {
		// Pause runs first, then resume is invoked by reflection; each docid is then awaited in
		// the local store in turn.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		ReflectionHelpers.callInstanceMethod(main, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
		for (String docid : docids) {
			idleUntil(() -> MoveCellar.getInstance(main).getLocal(Bottle.class, docid) != null, "the sync of " + docid);
		}
		settle();
	}

	private static void back() {
		clickView(R.id.back_btn);
	}

	/** Clicks the row of the top menu whose text starts with the given text. */
	private static void clickText(String text) {
		ListView list = menu().getListView();
		int i = indexOf(text);
		// The adapter's row view is passed in, as a real click would supply it.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		settle();
	}

	private static int indexOf(String text) {
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(text)) {
				return i;
			}
		}
		// Fails the test and lists the rows when none starts with the text.
		throw new AssertionError("No row " + text + " in " + rows);
	}

	/** The row of the top menu, as the list draws it. */
	private static View row(String text) {
		ListView list = menu().getListView();
		// Builds a fresh row view from the adapter instead of finding the one on screen.
		return list.getAdapter().getView(indexOf(text), null, list);
	}

	/** Whether the row's title is drawn bold (an unread incident). */
	private static boolean bold(String text) {
		Typeface typeface = ((TextView) row(text).findViewById(android.R.id.text1)).getTypeface();
		// A null typeface counts as not bold.
		return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
	}

	private static String groupText(ExpandableListView list, int group) {
		View view = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		return ((TextView) view.findViewById(R.id.suburb)).getText().toString();
	}

	private static String childText(ExpandableListView list, int group, int child) {
		View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return ((TextView) view.findViewById(R.id.camera_name)).getText().toString();
	}
}
