/*
 * Drives the main activity, from its Home start, through the map's jobs against an in-memory
 * Firebase incident feed and a file-backed server. Each test's feed is written under
 * "production/channels/incidents" before the activity starts. The test then polls with idleUntil
 * until the local store, the content handler's incident cache or the fake map reaches the expected
 * state. The `started` field keeps the last activity started so that the @After step can pause it
 * and stop its refresh jobs. Both steps sign out and drop FirebaseDatabase's singleton, so each
 * test begins on a fresh database.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import au.com.bravarel.PathosMenu;
import au.com.bravarel.cellar.types.Bottle;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.fragments.RoutesFragment;
import au.gov.priravex.tmr.traffic.fragments.TripsFragment;
import au.gov.priravex.tmr.traffic.fragments.cameras.CameraImageFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.ViewIncidentFragment;
import au.gov.priravex.tmr.traffic.fragments.places.PlaceSearchResultFragment;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The map screen's jobs (and the tab launch action), each from a start on the Home
 * tab. The production incident feed (Firebase) holds the start incidents plus a hazard near the
 * device and roadworks in Milton, which the app signs in for and takes in at start.
 */
public class MapJobsTest extends AppHost {
    /**
     * incident() builds the docid as "Incident|jm-" plus the id it is given, so the ids "1" and
     * "2" below give these two.
     */
    private static final String HAZARD = "Incident|jm-1", ROADWORKS = "Incident|jm-2";
    private MainActivity started;

    /**
     * Signing out first means the app must sign in again when it starts, and emptying the database
     * drops what earlier tests wrote.
     */
    @Before
    public void feedHoldsTheIncidents() throws Exception {
        FirebaseAuth.getInstance().signOut();
        emptyDatabase();
        Map<String, Object> feed = new HashMap<>();
        // Loads the start incidents from the test resource and keys each one as
        // "source:source_id", the same form as the "jm:1" and "jm:2" keys below, so the feed is a
        // map of child key to document, as Firebase stores children.
        try (Reader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("start-data/channels/incidents.json"), StandardCharsets.UTF_8)) {
            for (Object doc : (List<?>) JSONValue.parse(in)) {
                feed.put(((Map<?, ?>) doc).get("source") + ":" + ((Map<?, ?>) doc).get("source_id"), doc);
            }
        }
        // Built active with its start an hour back; only the hazard gets the area_alert flag and
        // an outline.
        Map<String, Object> hazard = incident("1", "TMRh", "Hazard", "Oil spill", "Adelaide Street, Brisbane City", -27.4692, 153.0262);
        hazard.put("area_alert", true);
        // The outline is a GeoJSON string with each point given as longitude then latitude, and
        // the ring closes on its first point; incidentsAndCamerasShowAsPins reads the third point
        // back as LatLng(-27.471, 153.028), latitude first.
        hazard.put("feature_alert", "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[153.025,-27.468],[153.028,-27.468],[153.028,-27.471],[153.025,-27.468]]]}}");
        feed.put("jm:1", hazard);
        Map<String, Object> roadworks = incident("2", "TMRr", "Roadworks", "Resurfacing", "Milton Road, Milton", -27.4700, 153.0020);
        // This line is the map's only polyline in incidentsAndCamerasShowAsPins, while the
        // hazard's outline gives the only polygon; the Milton location also keeps it out of the
        // search test's nearby rows.
        roadworks.put("feature_geojson", "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":"
                + "[[153.000,-27.470],[153.004,-27.470]]}}");
        feed.put("jm:2", roadworks);
        // Written as one value, so every incident is in place before any test starts the activity.
        feed().setValue(feed);
    }

    @After
    public void feedIsEmptiedAgain() throws Exception {
        // the paused screen stops its refresh jobs, which would otherwise run on into later tests
        if (started != null) {
            // The pause only happens when a test started an activity.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(started);
        }
        // Signs out and clears again, so no later test sees this feed or the listeners attached to
        // it.
        FirebaseAuth.getInstance().signOut();
        emptyDatabase();
    }

    /** The feed's incidents reach the local store and the incident collection, a removal too; cameras are fetched again on resume. */
    @Test
    @SuppressWarnings("unchecked")
    public void incidentFeedKeepsTheStoreAndCollectionCurrent() throws Exception {
        MainActivity main = start();
        // A hazard in both the SQL store and the cache, plus a start incident from the resource
        // file, shows that the seeded feed and the start data have both arrived.
        idleUntil(() -> stored(main, HAZARD) && cached(main, HAZARD) && stored(main, "Incident|start-1"), "the feed in the store");

        // Setting the child to null deletes it in Firebase; the app must then drop it from both
        // the store and the cache.
        feed().child("jm:1").setValue(null);
        idleUntil(() -> !stored(main, HAZARD) && !cached(main, HAZARD), "the removed hazard to leave the store");
        // The roadworks stays, so only the removed document leaves.
        assertTrue(cached(main, ROADWORKS));

        // Adds a camera to the server's cameras.json and writes the file back in place, so the
        // server's next answer includes it.
        JSONObject cameras = (JSONObject) server().read("cameras.json");
        ((List<Object>) cameras.get("features")).add(JSONValue.parse("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[153.0805,-27.4440]},"
                + "\"properties\":{\"id\":\"jm-cam\",\"description\":\"Gateway Bridge\",\"locality\":\"Murarrie\",\"direction\":\"South\"}}"));
        Files.write(new File(server().dataDir(), "cameras.json").toPath(), cameras.toJSONString().getBytes(StandardCharsets.UTF_8));
        // Pause followed by resume is what makes the app fetch the cameras again; the new pin
        // shows that fetch ran.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idleUntil(() -> marker("Gateway Bridge") != null, "the new camera on the map");
    }

    /** For a returning user: the app starts again with the user still signed in, and the feed still reaches the store. */
    @Test
    public void feedReachesTheStoreAfterARestart() throws Exception {
        MainActivity first = start();
        idleUntil(() -> stored(first, HAZARD), "the feed in the store");
        // The pause stops the first screen's refresh jobs before the feed is replaced.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);
        emptyDatabase(); // the first screen's listeners stay on the old feed
        // The new feed holds only this hazard; the earlier ones are gone with the old database.
        feed().child("jm:3").setValue(incident("3", "TMRh", "Hazard", "Debris", "Queen Street, Brisbane City", -27.4690, 153.0270));
        // A second activity from the package's launch intent, as the launcher would start it;
        // nothing signs out between the two starts.
        started = Robolectric.buildActivity(MainActivity.class, first.getPackageManager().getLaunchIntentForPackage(first.getPackageName())).setup().get();
        // The old hazard must leave the store, so the store follows the feed rather than adding to
        // what it already had.
        idleUntil(() -> stored(started, "Incident|jm-3") && !stored(started, HAZARD), "the feed after the restart in the store");
    }

    /** Incidents, events and cameras each get their pin; the camera starts over Brisbane; the hazard's area alert and the roadworks line are drawn, also once the map is drawn anew. */
    @Test
    public void incidentsAndCamerasShowAsPins() throws Exception {
        MainActivity main = start();
        // The pins' titles are the incidents' titles, so the hazard and the roadworks are found by
        // "Oil spill" and "Resurfacing".
        idleUntil(() -> marker("Oil spill") != null && marker("Resurfacing") != null, "the feed's pins");
        idleUntil(() -> marker("Story Bridge") != null && marker("Coronation Drive") != null, "the camera pins");
        // The fake map reports a marker's icon as "resource:" plus the drawable id, so each
        // camera's asserted pin is a specific drawable.
        assertEquals("resource:" + R.drawable.tmr_pin_camera_nw, map().property(marker("Story Bridge"), "icon"));
        assertEquals("resource:" + R.drawable.tmr_pin_camera_e, map().property(marker("Coronation Drive"), "icon"));
        // The first camera move the fake map records is the start view over Brisbane.
        assertEquals(new LatLng(-27.466282, 153.026439), map().cameraMoves().get(0).target);

        // Waits for exactly one outline and one line: the hazard's area alert and the roadworks.
        idleUntil(() -> map().polygons().size() == 1 && map().polylines().size() == 1, "the area alert outline and the roadworks line");
        // the user comes back to the app: the cameras are fetched again and the map drawn anew
        Marker hazard = marker("Oil spill");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idleUntil(() -> marker("Oil spill") != null && !marker("Oil spill").equals(hazard), "the map drawn anew");
        settle();
        // Still one polygon and one polyline after the redraw, so the old shapes are replaced, not
        // doubled.
        assertEquals(1, map().polygons().size());
        assertEquals(new LatLng(-27.471, 153.028), map().polygons().get(0).getPoints().get(2));
        assertEquals(1, map().polylines().size());
    }

    /** The layer menu's hazard toggle hides the hazard pins; the congestion toggle with show_google_traffic drives the traffic overlay. */
    @Test
    public void layerMenuFiltersPinsAndTraffic() throws Exception {
        MainActivity main = start();
        idleUntil(() -> marker("Oil spill") != null, "the hazard pin");
        // The traffic overlay starts on.
        assertEquals(true, map().property(null, "TrafficEnabled"));
        PathosMenu layers = main.getFilterMenu();
        // the round button fans out the toggles: hazard, flooding, events, congestion, cameras
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (!main.layerMenuItems.contains(layers.getChildAt(i))) {
                tap(layers.getChildAt(i));
            }
        }
        // Index 0 is the hazard toggle, from the order of the fan: hazard, flooding, events,
        // congestion, cameras.
        main.layerMenuItems.get(0).performClick();
        settle();
        // Turning the toggle off stores false under HAZARD_LAYER_TOGGLE, where true is the
        // default.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(MainActivity.HAZARD_LAYER_TOGGLE, true));
        idleUntil(() -> marker("Oil spill") == null, "the hazard pin to go");
        // Only hazard pins go; the roadworks pin stays.
        assertNotNull(marker("Resurfacing"));

        // Index 3 is congestion. The first click turns traffic off; with show_google_traffic
        // false, the second click turns congestion on but traffic stays off. With the preference
        // true again, two clicks go off and then on, and traffic is on.
        main.layerMenuItems.get(3).performClick();
        assertEquals(false, map().property(null, "TrafficEnabled"));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("show_google_traffic", false).apply();
        main.layerMenuItems.get(3).performClick();
        assertEquals(false, map().property(null, "TrafficEnabled"));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("show_google_traffic", true).apply();
        main.layerMenuItems.get(3).performClick();
        main.layerMenuItems.get(3).performClick();
        assertEquals(true, map().property(null, "TrafficEnabled"));
    }

    /** Tapping an incident pin opens its details; tapping a camera pin opens the camera image. */
    @Test
    public void tappingAPinOpensItsDetails() throws Exception {
        start();
        // each refresh draws the pins anew: the user taps them once the map shows one set
        idleUntil(() -> map().markers().stream().filter(m -> "Oil spill".equals(m.getTitle())).count() == 1 && marker("Story Bridge") != null,
                "one hazard pin and the camera pin");
        // Fires the marker click listener the activity set on the map, as a user's tap on the pin
        // would.
        map().fire("OnMarkerClickListener", marker("Oil spill"));
        idleUntil(() -> top() instanceof ViewIncidentFragment, "the incident details");
        settle();
        // The detail rows: Back, the upper-cased type label, then the location and the
        // description.
        assertEquals("[Back, HAZARD, Location Adelaide Street, Brisbane City, Description Oil spill]", rows().toString());
        // The details are for the tapped hazard.
        assertEquals(HAZARD, ((ViewIncidentFragment) top()).getIncident().getId());

        map().fire("OnMarkerClickListener", marker("Story Bridge"));
        idleUntil(() -> top() instanceof CameraImageFragment, "the camera image");
    }

    /** The tab buttons, the tab deep link and the my-location button. */
    @Test
    public void tabsDeepLinkAndMyLocation() throws Exception {
        MainActivity main = start();
        clickView(R.id.ft_plan);
        idleUntil(() -> top() instanceof RoutesFragment, "RoutesFragment");
        clickView(R.id.ft_drive);
        idleUntil(() -> top() instanceof TripsFragment, "TripsFragment");
        assertEquals(View.INVISIBLE, main.getFilterMenu().getVisibility());
        clickView(R.id.ft_home);
        idleUntil(() -> top() instanceof HomeFragment, "HomeFragment");
        assertEquals(View.VISIBLE, main.getFilterMenu().getVisibility());

        // A tab deep link: the scheme is the package name and the scheme-specific part is the
        // fragment's class name, here RoutesFragment.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(MainActivity.LAUNCH_ACTION_TAB,
                Uri.fromParts("au.gov.priravex.tmr.traffic", RoutesFragment.class.getName(), null), main, MainActivity.class));
        settle();
        idleUntil(() -> top() instanceof RoutesFragment, "RoutesFragment");

        // Moves the camera away at zoom 20 first, so the my-location button has to bring it back
        // to the device fix at zoom 18.
        main.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-27.3842, 153.1175), 20));
        setLocation(LATITUDE, LONGITUDE);
        clickView(R.id.map_my_location);
        CameraPosition camera = map().camera();
        // The target is compared to within 1e-4 degrees and the zoom exactly.
        assertEquals(LATITUDE, camera.target.latitude, 1e-4);
        assertEquals(LONGITUDE, camera.target.longitude, 1e-4);
        assertEquals(18, camera.zoom, 0);
    }

    /** The search bar opens the place search; the picked place shows its address and the incidents within 1.5 km. */
    @Test
    public void searchShowsThePlaceAndNearbyIncidents() throws Exception {
        MainActivity main = start();
        idleUntil(() -> cached(main, HAZARD), "the feed's incidents");
        clickView(R.id.search_layout_text_view);
        // The search bar starts the Places autocomplete for a result; the test runs that activity
        // itself and passes its result back with receiveResult.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AutocompleteActivity> places = Robolectric.buildActivity(AutocompleteActivity.class, search).setup();
        ((EditText) places.get().findViewById(android.R.id.edit)).setText("City Hall");
        ListView predictions = places.get().findViewById(android.R.id.list);
        idleUntil(() -> predictions.getAdapter().getCount() > 0, "the predictions");
        // Picks the first prediction for "City Hall".
        predictions.performItemClick(null, 0, 0);
        // The activity finishes once the place's details are fetched, and only then are its result
        // code and intent ready.
        idleUntil(() -> places.get().isFinishing(), "the place to be fetched");
        shadowOf(main).receiveResult(search, shadowOf(places.get()).getResultCode(), shadowOf(places.get()).getResultIntent());
        settle();
        idleUntil(() -> top() instanceof PlaceSearchResultFragment, "PlaceSearchResultFragment");
        idleUntil(() -> rows().contains("Hazard Adelaide Street, Brisbane City"), "the nearby incidents");
        // The second row holds the picked place's address.
        assertTrue(rows().get(1).startsWith("64 Adelaide St, Brisbane City QLD 4000"));
        // A start-data crash on Story Bridge counts as nearby, and the Milton roadworks is left
        // out.
        assertTrue(rows().contains("Crash Story Bridge, Kangaroo Point"));
        assertFalse(rows().toString().contains("Milton Road"));
    }

    /** A collection restored from a parcel, which holds no grouping manager, is drawn with the activity's. */
    @Test
    public void aRestoredIncidentCollectionIsDrawn() throws Exception {
        MainActivity main = start();
        idleUntil(() -> cached(main, HAZARD), "the feed's incidents");
        // A round trip through a Parcel: the collection is written with only the hazard, the read
        // position is rewound to 0, and it is read back.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new IncidentCollection(main.getContentHandler().getFilteredCachedIncidents(i -> HAZARD.equals(i.getId())), main), 0);
        parcel.setDataPosition(0);
        IncidentCollection restored = parcel.readParcelable(IncidentCollection.class.getClassLoader());
        // Drawing the restored collection with the activity passed in supplies the grouping
        // manager that the parcel does not carry.
        restored.addToMap(main, main.getMap(), null);
        assertEquals(HAZARD, restored.getIncidentsForMap("FILTER_INCIDENTS").iterator().next().getId());
    }

    private MainActivity start() throws Exception {
        // Stores the activity in `started` as well, for the @After step.
        return started = startAtHome();
    }

    /**
     * A new in-memory database: the listeners earlier screens left on the old one (the app never
     * removes them) would otherwise hear this test's writes and run their refresh into it.
     */
    private static void emptyDatabase() throws ReflectiveOperationException {
        // Clears the static `instance` field by reflection, so the next getInstance call builds a
        // new empty database.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static DatabaseReference feed() {
        // The same path the @Before step fills.
        return FirebaseDatabase.getInstance().getReference("production").child("channels/incidents");
    }

    /**
     * Builds an active incident document: mtime is now in seconds, the start is 3600 seconds
     * earlier, centre_x is the longitude and centre_y the latitude, and docid, source and
     * source_id all come from the same id.
     */
    private static Map<String, Object> incident(String id, String type, String label, String title, String where, double lat, double lng) {
        Map<String, Object> doc = new HashMap<>();
        long now = System.currentTimeMillis() / 1000;
        doc.put("docid", "Incident|jm-" + id);
        doc.put("type", "Incident");
        doc.put("name", title);
        doc.put("mtime", now);
        doc.put("source", "jm");
        doc.put("source_id", id);
        doc.put("incident_type", type);
        doc.put("incident_active", true);
        doc.put("title", title);
        doc.put("type_string", label);
        doc.put("description", title + " on " + where);
        doc.put("location_string", where);
        doc.put("start_timestamp", now - 3600);
        doc.put("centre_x", lng);
        doc.put("centre_y", lat);
        return doc;
    }

    private static boolean stored(MainActivity main, String docid) {
        // A linear scan over every Incident document in the SQL source, matching on its id.
        for (Bottle b : main.getCellar().getSqlSource().findAll("Incident")) {
            if (docid.equals(b.getId())) {
                return true;
            }
        }
        return false;
    }

    private static boolean cached(MainActivity main, String docid) {
        // Asks the content handler for cached incidents with this id; an empty result means the
        // incident is not cached.
        return !main.getContentHandler().getFilteredCachedIncidents(incident -> docid.equals(incident.getId())).isEmpty();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up event at (1, 1) 50 ms apart count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // the items fly out in an animation, which runs as the menu is drawn
        View menu = (View) view.getParent();
        // 15 frames with 100 ms of main looper time each give the animation 1.5 s to finish.
        for (int frame = 0; frame < 15; frame++) {
            // Math.max(1, ...) is needed because Bitmap.createBitmap rejects a zero width or
            // height, which the menu has before layout.
            menu.draw(new Canvas(Bitmap.createBitmap(Math.max(1, menu.getWidth()), Math.max(1, menu.getHeight()), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
