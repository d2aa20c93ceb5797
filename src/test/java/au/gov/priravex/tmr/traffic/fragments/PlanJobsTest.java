/*
 * Drives the app's Plan tab end to end through its menu, against a server the tests write to and
 * read from through server(). Each test taps rows and buttons, lets the app settle, and then
 * checks three things: the menu fragment on top, the map's markers and polylines, and the
 * documents the app wrote to the server. The tests cover a saved place from creation to deletion,
 * the rules that enable a route search, and a route search with an incident whose result is then
 * saved, renamed and deleted. The private helpers find rows of the top menu by item id or by text
 * and act on them. The WorkerFilter shadow makes address suggestions filter the way the platform
 * does.
 */
package au.gov.priravex.tmr.traffic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.gov.priravex.tmr.traffic.AppHost;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.fragments.places.AddPlaceFragment;
import au.gov.priravex.tmr.traffic.fragments.places.PlaceListFragment;
import au.gov.priravex.tmr.traffic.fragments.places.ViewPlaceFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.AddRouteFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.DirectionsListFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.RouteListFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.ViewRouteFragment;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The Plan tab's jobs: saved places, a route request, route search, a route,
 * my routes. On a phone-sized screen, so that the forms fit the half-open menu.
 */
@Config(qualifiers = "w411dp-h914dp", shadows = PlanJobsTest.WorkerFilter.class)
public class PlanJobsTest extends AppHost {
    /**
     * The full address that a "City Hall" search is expected to resolve to. Both the address field
     * and the saved Place document must hold exactly this string.
     */
    private static final String CITY_HALL = "Brisbane City Hall, 64 Adelaide St, Brisbane City QLD 4000";

    /**
     * Filters on the platform's worker thread, as Android does (Robolectric's own shadow filters on
     * the main thread, where the Places client may not be awaited).
     */
    @Implements(Filter.class)
    public static final class WorkerFilter {
        /**
         * Robolectric sets this field to the Filter instance being shadowed, and the reflector
         * call below runs on that instance.
         */
        @RealObject
        private Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // Runs the framework's own Filter.filter rather than Robolectric's shadow version, so
            // the worker-thread behaviour described above takes place.
            reflector(Platform.class, filter).filter(constraint, listener);
        }

        @ForType(Filter.class)
        interface Platform {
            @Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }

    /**
     * Follows one place through its life: the form, the server document, the list and its map pin,
     * a rename on both the server and the local cache, then deletion.
     */
    @Test
    public void placeIsAddedSyncedListedRenamedAndDeleted() throws Exception {
        startAtHome();
        clickView(R.id.ft_plan);
        clickRow(R.id.menu_places_add);
        assertTrue(menu() instanceof AddPlaceFragment);
        View save = rowView(R.id.add_place_button_item).findViewById(R.id.button);
        assertFalse(save.isEnabled());

        AutoCompleteTextView address = rowView(R.id.location).findViewById(android.R.id.input);
        address.requestFocus();
        address.setText("City Hall");
        pickFirstSuggestion(address);
        EditText name = rowView(R.id.name).findViewById(android.R.id.input);
        name.setText("Home");
        // Save turns on only once the picked suggestion has produced a location, so the wait is on
        // the button itself. By then the field shows the resolved address instead of the typed
        // "City Hall".
        idleUntil(save::isEnabled, "the place's location");
        assertEquals(CITY_HALL, address.getText().toString());

        save.performClick();
        // Saving returns to RoutesFragment and leaves exactly one Place document, holding the
        // typed label and the resolved address.
        idleUntil(() -> menu() instanceof RoutesFragment, "the save");
        assertEquals(1, documents("Place").size());
        Map<?, ?> doc = documents("Place").get(0);
        assertEquals("Home", doc.get("label"));
        assertEquals(CITY_HALL, doc.get("address"));

        clickRow(R.id.menu_places_group);
        assertTrue(menu() instanceof PlaceListFragment);
        // A place row's text is its name and its address joined by a space, and the row may appear
        // only after the places reload, so the test waits for it.
        idleUntil(() -> rows().contains("Home " + CITY_HALL), "the place row in " + rows());
        // The list also pins the place on the map. hasMarkerAt accepts any marker within 1e-4
        // degrees of these coordinates.
        assertTrue(hasMarkerAt(-27.4689, 153.0235));

        clickRowWith("Home");
        assertTrue(menu() instanceof ViewPlaceFragment);
        clickRow(R.id.menu_edit_location);
        // Edit location opens the name dialog. The new name must show in the list, then reach both
        // the server document and the PlacesManager cache, and each is awaited on its own because
        // either may lag behind the screen.
        nameInDialog(R.id.dialog_name_object_edit_text, "Work", R.id.dialog_name_object_save_button);
        assertTrue(rows().toString(), rows().stream().anyMatch(row -> row.contains("Work")));
        idleUntil(() -> "Work".equals(documents("Place").get(0).get("label")), "the new name on the server");
        PlacesManager places = MoveCellar.getInstance(RuntimeEnvironment.getApplication(), PlacesManager.class);
        idleUntil(() -> "Work".equals(places.getSavedPlaces().get(0).name()), "the new name in the cached places");

        // Deleting asks for confirmation, which is answered here with the AlertDialog's positive
        // button.
        clickRow(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> menu() instanceof PlaceListFragment, "the delete");
        settle();
        assertFalse(rows().toString(), rows().stream().anyMatch(row -> row.contains("Work")));
        // The server keeps the same document first in the channel, now flagged deleted, rather
        // than removing it.
        assertEquals(Boolean.TRUE, documents("Place").get(0).get("deleted"));
    }

    /**
     * Checks that the search button needs an origin, a destination and at least one travel mode,
     * and that reversing swaps the two ends of the drawn route.
     */
    @Test
    public void routeRequestEnablesSearchOnlyWhenComplete() throws Exception {
        startAtHome();
        clickView(R.id.ft_plan);
        clickRow(R.id.menu_routes_add);
        assertTrue(menu() instanceof AddRouteFragment);
        assertFalse(searchEnabled());

        clickIn(R.id.menu_section_origin, android.R.id.input);
        // With null, pickInDialog taps the dialog's first row, which fills the origin with "My
        // location". The button stays off because no destination is set yet.
        pickInDialog(null);
        assertEquals("My location", text(R.id.menu_section_origin));
        assertFalse(searchEnabled());

        // the destination is picked on the map: the button, a pan to South Bank, the button again
        clickIn(R.id.menu_section_destination, R.id.menu_select_location);
        map().map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-27.4766, 153.0212), 17));
        settle();
        // The second tap drops the pin, which is taken to be the newest marker. Its position is
        // kept so it can be compared with the route's start later.
        clickIn(R.id.menu_section_destination, R.id.menu_select_location);
        List<Marker> markers = map().markers();
        LatLng dropped = markers.get(markers.size() - 1).getPosition();
        // The row shows "Dropped pin" until the pin's address arrives, and that address must
        // contain "QLD".
        idleUntil(() -> !text(R.id.menu_section_destination).equals("Dropped pin"), "the dropped pin's address");
        assertTrue(text(R.id.menu_section_destination), text(R.id.menu_section_destination).contains("QLD"));
        assertTrue(searchEnabled());

        // Driving is the only mode set at first: without it there is none
        clickIn(R.id.menu_section_route_type, R.id.driving);
        assertFalse(searchEnabled());
        clickIn(R.id.menu_section_route_type, R.id.driving);
        assertTrue(searchEnabled());

        // Reverse swaps the two ends, so the device's location becomes the destination and the
        // route runs from the dropped pin.
        clickIn(R.id.menu_section_route_type, R.id.route_type_reverse);
        assertEquals("My location", text(R.id.menu_section_destination));
        clickIn(R.id.menu_section_button, R.id.button_add_route);
        assertTrue(menu() instanceof DirectionsListFragment);
        // Searching opens DirectionsListFragment at once, but the polyline arrives later. Only one
        // mode is on, so exactly one line is drawn.
        idleUntil(() -> !map().polylines().isEmpty(), "the route on the map");
        assertEquals(1, map().polylines().size());
        List<LatLng> path = map().polylines().get(0).getPoints();
        // The route must start at the dropped pin and end at the device's LATITUDE and LONGITUDE,
        // each within 1e-4 degrees, which is about 11 m of latitude.
        assertNear(dropped, path.get(0));
        assertNear(new LatLng(LATITUDE, LONGITUDE), path.get(path.size() - 1));
    }

    /**
     * One incident on the way to South Bank is seeded before the search. It must follow the route
     * through the search results, the details, and the saved copy in My routes, and the
     * saved-route count must fall to zero after deletion.
     */
    @Test
    public void routeSearchShowsIncidentsAndTheSavedRouteIsListedRenamedAndDeleted() throws Exception {
        startAtHome();
        Map<String, Object> incident = new HashMap<>();
        incident.put("docid", "Incident|on-the-way");
        incident.put("type", "Incident");
        incident.put("incident_type", "TMRh");
        incident.put("incident_active", true);
        incident.put("title", "Lane closed");
        incident.put("type_string", "Hazard");
        // The start time is in whole seconds, 600 s (ten minutes) before now.
        incident.put("start_timestamp", System.currentTimeMillis() / 1000 - 600);
        // half way from the device to South Bank
        incident.put("centre_x", 153.02315);
        // centre_x holds the longitude and centre_y the latitude, the same layout the loader tests
        // use.
        incident.put("centre_y", -27.4732);
        // The incident is stored on the server before the search runs, so that both routes can be
        // matched against it.
        server().put("incidents", incident);

        // a search for both modes lists each route with the incident along it and draws them
        clickView(R.id.ft_plan);
        clickRow(R.id.menu_routes_add);
        clickIn(R.id.menu_section_origin, android.R.id.input);
        pickInDialog(null);
        clickIn(R.id.menu_section_destination, android.R.id.input);
        pickInDialog("South Bank");
        assertEquals("South Bank Parklands, Stanley St Plaza, South Brisbane QLD 4101", text(R.id.menu_section_destination));
        // Public transport is switched on beside the default Driving, so the search returns one
        // route for each mode.
        clickIn(R.id.menu_section_route_type, R.id.publicTransport);
        clickIn(R.id.menu_section_button, R.id.button_add_route);
        // The transit result arrives after the driving one. Waiting for its row makes the row
        // count below stable.
        idleUntil(() -> rows().stream().anyMatch(row -> row.startsWith("Public Transport")), "the transit route in " + rows());
        List<String> rows = rows();
        // Back, the driving route, the TransLink disclaimer, the transit route
        assertEquals(rows.toString(), 4, rows.size());
        // Each route row carries its incident count, so both routes must count the one incident.
        // The disclaimer row sits between the two route rows.
        assertTrue(rows.toString(), rows.get(1).startsWith("Driving:") && rows.get(1).endsWith("1 incidents · Stanley St Plaza")
                && rows.get(2).startsWith("TransLink") && rows.get(3).contains("1 incidents"));
        // Search results draw one polyline per route, and the incident's pin sits at its centre_y,
        // centre_x.
        assertEquals(2, map().polylines().size());
        idleUntil(() -> hasMarkerAt(-27.4732, 153.02315), "the incident's pin on the map");

        // the driving route's details, saved with a name, reach the server
        clickRowWith("Driving:");
        assertTrue(menu() instanceof ViewRouteFragment);
        rows = rows();
        // The details list the route's name row, the incident as its type string followed by its
        // title, and the steps of the directions.
        assertTrue(rows.toString(), rows.contains("Route Name") && rows.contains("Hazard Lane closed")
                && rows.stream().anyMatch(row -> row.startsWith("Head southwest toward South Bank Parklands")));
        // Only the opened route stays drawn.
        assertEquals(1, map().polylines().size());
        // Saving a search result names it through the new-route dialog and writes one Route
        // document under that name. The view then marks the route as saved.
        clickRow(R.id.save_google_menu_item);
        nameInDialog(R.id.dialog_new_route_name, "Commute", R.id.dialog_save_new_route_name);
        idleUntil(() -> documents("Route").size() == 1, "the route on the server");
        assertEquals("Commute", documents("Route").get(0).get("route_name"));
        assertTrue(rows().toString(), rows().contains("Saved route") && rows().stream().anyMatch(row -> row.contains("Commute")));

        // My routes lists and draws it with its incident; it opens, is drawn, renamed (synced) and deleted
        clickView(R.id.ft_plan);
        clickRow(R.id.menu_routes_group);
        assertTrue(menu() instanceof RouteListFragment);
        // The saved route's row carries its incident count too, and the list draws the route as
        // the only polyline.
        idleUntil(() -> rows().stream().anyMatch(row -> row.startsWith("Commute")), "the saved route in " + rows());
        assertTrue(rows().toString(), rows().stream().anyMatch(row -> row.startsWith("Commute 1 incidents")));
        idleUntil(() -> map().polylines().size() == 1, "the saved route on the map");
        Polyline listed = map().polylines().get(0);
        clickRowWith("Commute");
        assertTrue(menu() instanceof ViewRouteFragment);
        assertEquals(1, map().polylines().size());
        // Opening the route draws a new Polyline object rather than keeping the list's one, though
        // there is still only one line.
        assertNotSame(listed, map().polylines().get(0));
        // On a saved route, save_menu_item renames it through the same dialog ids, and the new
        // name must reach the server document.
        clickRow(R.id.save_menu_item);
        nameInDialog(R.id.dialog_new_route_name, "School run", R.id.dialog_save_new_route_name);
        idleUntil(() -> "School run".equals(documents("Route").get(0).get("route_name")), "the new name on the server");
        // Deleting a route asks for no confirmation, unlike deleting a place, and returns straight
        // to the list.
        clickRow(R.id.delete_menu_item);
        assertTrue(menu() instanceof RouteListFragment);
        clickView(R.id.ft_plan);
        // The wait treats a negative cached count as not yet known. Once the count is known it
        // must be 0, because the deleted route no longer counts.
        RoutesFragment.CountingMenuItem saved = Menu.Util.find(menu().getMenu(), R.id.menu_routes_group, RoutesFragment.CountingMenuItem.class);
        idleUntil(() -> saved.getCachedCount() >= 0, "the count of saved routes");
        assertEquals(0, saved.getCachedCount());
    }

    /** Types a name into the app's name dialog and taps its save button. */
    private static void nameInDialog(int editId, String name, int saveId) {
        // Takes the latest dialog shown, so this must run right after the tap that opened it. The
        // ids let it serve both the place name dialog and the route name dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editId)).setText(name);
        dialog.findViewById(saveId).performClick();
        settle();
    }

    private static boolean searchEnabled() {
        return rowView(R.id.menu_section_button).findViewById(R.id.button_add_route).isEnabled();
    }

    /** The text shown in the input of the top menu's row with this id. */
    private static String text(int id) {
        return ((EditText) rowView(id).findViewById(android.R.id.input)).getText().toString();
    }

    /** Clicks a view of the top menu's row with this id, then lets the app settle. */
    private static void clickIn(int id, int viewId) {
        rowView(id).findViewById(viewId).performClick();
        settle();
    }

    /** In the open location dialog: types and picks the first suggestion, or with null taps "My location". */
    private static void pickInDialog(String typed) {
        // The dialog is found by a tag equal to its class's simple name, through the activity that
        // hosts the top menu.
        LocationDialogFragment dialog = (LocationDialogFragment) ((MainActivity) menu().getActivity()).getSupportFragmentManager()
                .findFragmentByTag(LocationDialogFragment.class.getSimpleName());
        if (typed == null) {
            ListView list = dialog.getView().findViewById(android.R.id.list);
            // Row 0 is "My location". A fresh view for that position is passed as the clicked
            // view, with id 0.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        } else {
            AutoCompleteTextView input = dialog.getView().findViewById(android.R.id.input);
            input.setText(typed);
            pickFirstSuggestion(input);
        }
        // Picking closes the dialog and getDialog() turns null once it is gone. The settle that
        // follows lets the menu row show the pick.
        idleUntil(() -> dialog.getDialog() == null, "the location dialog to close");
        settle();
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // The tolerance is 1e-4 degrees on each axis, about 11 m north to south, and the failure
        // message prints both points.
        assertTrue(expected + " != " + actual, Math.abs(expected.latitude - actual.latitude) < 1e-4
                && Math.abs(expected.longitude - actual.longitude) < 1e-4);
    }

    /** Waits for the suggestions to what was typed, then taps the first one in the drop-down. */
    private static void pickFirstSuggestion(AutoCompleteTextView input) {
        // Suggestions come from the filter on its worker thread, so the adapter is polled until it
        // holds at least one.
        idleUntil(() -> input.getAdapter().getCount() > 0, "suggestions for " + input.getText());
        // Android drops them down once the window has focus, which this host's window never gets
        input.showDropDown();
        // The drop-down is Robolectric's latest ListPopupWindow. Its first item is clicked with
        // its real item id, as a tap would report it.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        settle();
    }

    /** The documents of this type in the server's user_content channel. */
    private static List<Map<?, ?>> documents(String type) {
        // Returns an empty list while the channel file is missing or unreadable, so waits on it
        // keep polling instead of failing. Only entries whose "type" equals the argument are kept,
        // in file order.
        List<Map<?, ?>> found = new ArrayList<>();
        try {
            for (Object doc : (List<?>) server().read("channels/user_content.json")) {
                if (type.equals(((Map<?, ?>) doc).get("type"))) {
                    found.add((Map<?, ?>) doc);
                }
            }
        } catch (IOException | NullPointerException e) {
            // not written yet
        }
        return found;
    }

    private static boolean hasMarkerAt(double latitude, double longitude) {
        // Scans every marker on the map with the same 1e-4-degree box as assertNear and returns
        // true on the first match.
        for (Marker marker : map().markers()) {
            LatLng at = marker.getPosition();
            if (Math.abs(at.latitude - latitude) < 1e-4 && Math.abs(at.longitude - longitude) < 1e-4) {
                return true;
            }
        }
        return false;
    }

    /** The laid-out row of the top menu showing the item with this id. */
    private static View rowView(int id) {
        // Only rows laid out on screen are searched, and child i shows adapter position
        // firstVisible + i. For example, with the list scrolled to position 3, child 0 is item 3.
        // A row off screen fails, listing the visible rows.
        ListView list = menu().getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof MenuItem && ((MenuItem) item).getId() == id) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + id + " on screen in " + rows());
    }

    /** Clicks the first row of the top menu whose text contains this. */
    private static void clickRowWith(String text) {
        // Index i in rows() is used as the adapter position, and the first match wins, so the text
        // must not also occur in an earlier row.
        ListView list = menu().getListView();
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No row with " + text + " in " + rows);
    }
}
