/*
 * Builds a route-planning form as a list menu: origin, destination, a route type item and an add
 * button, plus any way points the user inserts between origin and destination. A location comes
 * either from a LocationDialogFragment result in onDismiss or from a map tap in
 * onMapLocationSelected. A map tap is used only after a tap on an item's select-location button
 * has set expectingLocation; it is shown first as a dropped pin and renamed when the
 * reverse-geocode loader finishes. Location changes run refreshRoutes, which enables or disables
 * the add button, and tapping that button pushes a DirectionsListFragment with the collected
 * values. wayPointsCount is state shared by onAddWayPoint, onReverse and the delete handler.
 */
package au.gov.priravex.tmr.traffic.fragments.routes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.LocationDialogFragment;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.loaders.ReverseGeocodeLoader;
import au.gov.priravex.tmr.traffic.menu.items.LocationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.RouteTypeMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.ViewMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.Routable;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.util.DialogHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AddRouteFragment extends MenuFragment implements DialogHelper.DialogFragmentCallbacks, RouteTypeMenuItem.ButtonListener {

    public static final String TAG = "AddRoute";

    /**
     * Bundle key for expectingLocation; it is written only when the value is non-zero, so a
     * missing key restores as 0.
     */
    private static final String INT_EXPECTING_LOCATION = "expecting_location";
    /**
     * Argument key under which newInstance stores the optional preset destination, read back in
     * onCreate.
     */
    private static final String DESTINATION = "destination";

    /**
     * Holds the running pulse animation from setExpectingLocation, or null; onDestroyView and each
     * setExpectingLocation call cancel it first, so at most one pulse runs at a time.
     */
    private Object animator;
    /**
     * Id of the location menu item waiting for a map tap; 0 means no item is waiting.
     */
    private int expectingLocation = 0;
    private RouteLocation mDestination;
    /**
     * Number of way point items that have been given a location; createMenu resets it to 0, the
     * first location a way point receives raises it, and deleting a way point that has a location
     * lowers it.
     */
    private int wayPointsCount = 0;

    private LoaderManager.LoaderCallbacks<String> geocodeCallacks = new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public void onLoadFinished(Loader<String> stringLoader, String string) {
            // The item is found by the loader's srcId rather than by expectingLocation, which
            // onMapLocationSelected has already reset to 0 by the time the result arrives.
            if (stringLoader instanceof ReverseGeocodeLoader) {
                Menu menu = getMenu();
                ReverseGeocodeLoader rgLoader = (ReverseGeocodeLoader) stringLoader;
                LocationMenuItem locationMenuItem = Menu.Util.find(menu, rgLoader.srcId, LocationMenuItem.class);
                // A null or empty result, or an item deleted in the meantime, leaves the
                // dropped-pin text in place; the route state is refreshed either way.
                if (string != null && string.length() > 0 && locationMenuItem != null) {
                    locationMenuItem.setLocation(new RouteLocation(string, rgLoader.location, false));
                    locationMenuItem.setText(string);
                }
                refreshRoutes();
            }
        }

        @Override
        public Loader<String> onCreateLoader(int libBalId, Bundle args) {
            return new ReverseGeocodeLoader(getActivity(), args);
        }

        @Override
        public void onLoaderReset(Loader<String> stringLoader) {

        }
    };


    /**
     * Stores the destination as a fragment argument so it is available again after recreation;
     * createMenu fills the destination item from it, and a null destination leaves that item
     * empty.
     */
    public static AddRouteFragment newInstance(RouteLocation destination) {
        Bundle args = new Bundle();
        args.putParcelable(DESTINATION, destination);
        AddRouteFragment addRouteFragment = new AddRouteFragment();
        addRouteFragment.setArguments(args);
        return addRouteFragment;
    }


    public AddRouteFragment() {
        super(false);
    }

    @Override
    protected Menu createMenu(Context context) {
        // Starts with exactly four items in this order; onAddWayPoint and onReverse rely on that
        // fixed count of 4, with way points inserted after origin and the last three items always
        // destination, route type and button.
        Menu menu = new ListMenu(
                new MenuItem[]{
                        new LocationMenuItem(R.id.menu_section_origin, R.string.origin, R.string.origin_hint, false),
                        new LocationMenuItem(R.id.menu_section_destination, R.string.destination, R.string.destination_hint, false),
                        new RouteTypeMenuItem(R.id.menu_section_route_type, true, false, this),
                        new ViewMenuItem(R.id.menu_section_button, R.layout.menu_item_save, R.id.button_add_route)
                }
        );

        // A fresh menu has no way points, so the counter is reset to match it.
        wayPointsCount = 0;

        if (mDestination != null) {
            LocationMenuItem destinationLocation = Menu.Util.find(menu, R.id.menu_section_destination, LocationMenuItem.class);
            destinationLocation.setText(mDestination.getDisplayName(context));
            destinationLocation.setLocation(mDestination);
        }

        return menu;
    }

    @Override
    public void onAddWayPoint() {
        Menu menu = getMenu();
        if (menu != null) {
            // Every item beyond these four is a way point. Example: origin, one way point without
            // a location, destination, type and button give size 5, and 5 - 4 = 1 differs from a
            // count of 0, so no second way point is added until the first has a location.
            int nonWayPointItemCount = 4;
            // Only add a new way point once every existing one has a location
            if ((menu.size() - nonWayPointItemCount) == wayPointsCount) {
                int wayPointId = LocationMenuItem.generateWayPointId();
                // Inserting at size - 3 puts the new item just before the destination and after
                // any existing way points; with no way points that is index 1, right after origin.
                menu.addItem(menu.size() - 3, new LocationMenuItem(wayPointId, R.string.waypoint, R.string.destination_hint, true));
            }
        }
    }

    @Override
    public void onCancel(DialogFragment dialogFragment) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so anything the superclass runs during it
        // already sees the restored selection and the preset destination.
        if (savedInstanceState != null) {
            expectingLocation = savedInstanceState.getInt(INT_EXPECTING_LOCATION, 0);
        }

        if (getArguments() != null) {
            mDestination = getArguments().getParcelable(DESTINATION);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).clearManualLocationSelectionPins();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public synchronized void onDestroyView() {
        // Cancelling fires the listener added in setExpectingLocation, which restores the button's
        // alpha to 1.
        if (animator instanceof Animator) {
            ((Animator) animator).cancel();
            animator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogFragment dialogFragment, Object value) {
        // Only location dialogs are handled; the dialog's getSrcId is matched against menu item
        // ids to find the item that opened it.
        if (dialogFragment instanceof LocationDialogFragment) {
            LocationDialogFragment locationDialogFragment = (LocationDialogFragment) dialogFragment;
            LocationMenuItem locationMenuItem = Menu.Util.find(getMenu(), locationDialogFragment.getSrcId(), LocationMenuItem.class);
            if (locationMenuItem != null) {
                // A value that is not Routable leaves the item unchanged, but the list and the
                // route state are still refreshed.
                if (value instanceof Routable) {
                    Routable routableLocation = (Routable) value;
                    // Only way points that had no location yet add to the count that
                    // onAddWayPoint compares against.
                    if (locationMenuItem.isWayPointLocation() && locationMenuItem.getLocation() == null) {
                        wayPointsCount ++;
                    }
                    locationMenuItem.setLocation(routableLocation.getRouteLocation());
                    locationMenuItem.setText(routableLocation.getDisplayName(getActivity()));
                }
                getListAdapter().notifyDataSetChanged();
                refreshRoutes();
            }
        }
    }

    @Override
    public void onItemViewCreated(MenuItem item, View itemView) {
        switch (item.getId()) {
            case R.id.menu_section_origin:
            case R.id.menu_section_destination:
                // Row views for origin and destination can be recreated, for example while
                // scrolling, so the pulse is restarted on the new view; the current value is
                // passed, so the selection itself is unchanged.
                setExpectingLocation(expectingLocation);
                break;
            case R.id.menu_section_button:
                // Passing null makes refreshButton work out the enabled state from the menu
                // itself.
                refreshButton(itemView, null);
                break;
            default:
                super.onItemViewCreated(item, itemView);
        }
    }

    @Override
    public void onMapLocationSelected(LatLng latLng) {
        // When no item is waiting, the tap is only passed on to the superclass.
        if (expectingLocation != 0) {
            LocationMenuItem locationMenuItem = Menu.Util.find(getMenu(), expectingLocation, LocationMenuItem.class);
            if (locationMenuItem != null) {
                // Only a way point getting its first location is counted, the same check as in
                // onDismiss, so replacing an existing location does not raise the count again.
                if (locationMenuItem.isWayPointLocation() && locationMenuItem.getLocation() == null) {
                    wayPointsCount ++;
                }

                locationMenuItem.setLocation(new RouteLocation(latLng));
                // Placeholder text until the reverse-geocode loader, started next with this item's
                // id, supplies a name.
                locationMenuItem.setText(getActivity().getString(R.string.dropped_pin));

                BasicLoader.startLoader(getLoaderManager(), R.id.loader_reverse_geocode,
                        ReverseGeocodeLoader.getArgs(latLng, expectingLocation), geocodeCallacks, false);

                // Clearing the wait stops the pulse, and the next map tap will not overwrite this
                // item.
                setExpectingLocation(0);
            }
        }
        super.onMapLocationSelected(latLng);
    }

    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem section) {
        int id = section.getId();
        // Walks the whole menu once, picking origin, destination and modes by their fixed ids;
        // every other location item flagged as a way point is added in menu order, which is its
        // order on the route.
        if (id == R.id.menu_section_button) {
            ArrayList<RouteLocation> wayPoints = new ArrayList<>();
            RouteLocation origin = null;
            RouteLocation destination = null;
            Collection<TransportMode> modes = null;

            for (MenuItem menuItem : menu) {
                switch (menuItem.getId()) {
                    case R.id.menu_section_origin:
                        origin = ((LocationMenuItem) menuItem).getLocation();
                        break;
                    case R.id.menu_section_destination:
                        destination = ((LocationMenuItem) menuItem).getLocation();
                        break;
                    case R.id.menu_section_route_type:
                        modes = ((RouteTypeMenuItem) menuItem).getModes();
                        break;
                    default:
                        if (menuItem instanceof LocationMenuItem) {
                            LocationMenuItem locationMenuItem = (LocationMenuItem) menuItem;
                            if (locationMenuItem.isWayPointLocation()) {
                                wayPoints.add(locationMenuItem.getLocation());
                            }
                        }
                        break;
                }
            }

            // A null modes value is accepted here; only a non-null empty set counts as missing,
            // and a missing origin or destination also shows the error toast instead of
            // navigating.
            if (origin == null || destination == null || (modes != null && modes.size() <= 0)) {
                Toast.makeText(context, R.string.routes_error_form, Toast.LENGTH_SHORT).show();

            } else {
                getCallbacks().pushFragment(this,
                        DirectionsListFragment.createInstance(origin, destination, modes, wayPoints),
                        DirectionsListFragment.class.getSimpleName());
            }

        } else if (view.getId() == R.id.menu_select_location) {
            // Read before toggleSelectLocation is called, because the branches below need the
            // value from before this tap.
            int currentExpectingLocation = expectingLocation;
            // A null result from toggleSelectLocation makes this item the one waiting for a map
            // tap; otherwise the branches below decide whether to switch to this item or stop
            // waiting.
            if (getCallbacks().toggleSelectLocation(id == R.id.menu_section_origin) == null) {
                setExpectingLocation(id);
            } else if (currentExpectingLocation != 0 && currentExpectingLocation != id) {
                // Another location was being selected: switch the selection to this one
                getCallbacks().toggleSelectLocation(id == R.id.menu_section_origin);
                setExpectingLocation(id);
            } else {
                // Reached when nothing was waiting or this same item was already waiting, so the
                // tap stops waiting.
                setExpectingLocation(0);
            }

        } else if (view.getId() == R.id.way_point_delete) {
            // The location is read from the removed item itself, so deleting a way point that
            // never got a location leaves the count unchanged, matching how it was counted.
            if (getMenu().deleteItem(section) && section instanceof LocationMenuItem
                    && ((LocationMenuItem) section).getLocation() != null) {
                // The count drops only if an item with a location was actually removed.
                wayPointsCount --;
            }

        } else {
            // Tapping a location item anywhere else cancels a pending map selection, so a later
            // map tap cannot fill the wrong item.
            if (section instanceof LocationMenuItem) {
                getCallbacks().clearSelectLocation();
                setExpectingLocation(0);
            }

            super.onMenuItemSelected(context, view, menu, section);
            // A route type tap can change the modes, which decides whether the add button is
            // enabled.
            if (section instanceof RouteTypeMenuItem) {
                refreshRoutes();
            }
        }
    }

    @Override
    public void onReverse() {
        Menu menu = getMenu();
        if (menu != null) {

            // The same fixed count as in onAddWayPoint: origin, destination, route type and
            // button.
            int seperatorElementCount = 4;
            // Reverse the order of the way points between origin and destination
            if (wayPointsCount > 0) {
                List<MenuItem> wayPointsList = new ArrayList<>();
                // Way points occupy indexes 1 to size - 4. The loop runs from the highest index
                // down, so a deletion never shifts an index still to be read, and prepending keeps
                // the list in menu order. Example: origin, A, B, destination, type, button has
                // size 6, so i runs 2 then 1 and gives [A, B]; inserting each at index 1 then
                // yields origin, B, A, destination.
                int start = menu.size() - seperatorElementCount;
                for (int i = start; i >= 1; i--) {
                    MenuItem menuItem = menu.get(i);
                    wayPointsList.add(0, menuItem);
                    menu.deleteItem(menuItem);
                }

                for (MenuItem listItem : wayPointsList) {
                    menu.addItem(1, listItem);
                }
            }

            // Only the text and location are swapped, not the items, so origin and destination
            // keep their ids and positions in the menu.
            LocationMenuItem destinationLocation = Menu.Util.find(menu, R.id.menu_section_destination, LocationMenuItem.class);
            LocationMenuItem originLocation = Menu.Util.find(menu, R.id.menu_section_origin, LocationMenuItem.class);

            String locationText = originLocation.getText();
            RouteLocation databaseLocation = originLocation.getLocation();
            originLocation.setText(destinationLocation.getText());
            originLocation.setLocation(destinationLocation.getLocation());
            destinationLocation.setText(locationText);
            destinationLocation.setLocation(databaseLocation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && expectingLocation != 0) {
            outState.putInt(INT_EXPECTING_LOCATION, expectingLocation);
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        // Reapplies the pending selection once the list is laid out, because the pulse needs the
        // row view to exist.
        setExpectingLocation(expectingLocation);
    }

    /**
     * A forceEnabled of null means the state is worked out from the menu: origin and destination
     * both need a location and the route type needs at least one mode; true or false is applied as
     * given.
     */
    private void refreshButton(View rootView, Boolean forceEnabled) {
        if (rootView != null) {
            View addRouteButton = rootView.findViewById(R.id.button_add_route);
            if (addRouteButton != null) {
                if (forceEnabled == null) {
                    forceEnabled = true;
                    for (MenuItem menuItem : getMenu()) {
                        switch (menuItem.getId()) {
                            case R.id.menu_section_origin:
                            case R.id.menu_section_destination:
                                if (((LocationMenuItem) menuItem).getLocation() == null) {
                                    forceEnabled = false;
                                }
                                break;
                            case R.id.menu_section_route_type:
                                if (((RouteTypeMenuItem) menuItem).getModes().size() == 0) {
                                    forceEnabled = false;
                                }
                                break;
                        }
                    }
                }
                // Scrolls to the end of the list only when the button changes from disabled to
                // enabled, bringing it into view, and does not scroll again while it stays
                // enabled.
                if (forceEnabled && !addRouteButton.isEnabled()) {
                    getListView().smoothScrollToPosition(getListAdapter().getCount());
                }
                addRouteButton.setEnabled(forceEnabled);
                addRouteButton.setBackgroundColor(getResources().getColor(forceEnabled ? R.color.primary_button : R.color.disabled));
            }
        }
    }

    /**
     * Reads the same three values as the add-button handler and passes an explicit state to
     * refreshButton; unlike refreshButton's null path, null modes count as valid here, and a
     * fragment with no activity always disables the button.
     */
    private void refreshRoutes() {
        RouteLocation origin = null;
        RouteLocation destination = null;
        Collection<TransportMode> modes = null;
        for (MenuItem menuItem : getMenu()) {
            int id = menuItem.getId();
            switch (id) {
                case R.id.menu_section_origin:
                    origin = ((LocationMenuItem) menuItem).getLocation();
                    break;
                case R.id.menu_section_destination:
                    destination = ((LocationMenuItem) menuItem).getLocation();
                    break;
                case R.id.menu_section_route_type:
                    modes = ((RouteTypeMenuItem) menuItem).getModes();
                    break;
            }
        }

        if (getActivity() != null && (origin != null && destination != null) && (modes == null || (modes.size() > 0))) {
            refreshButton(getView(), true);
        } else {
            refreshButton(getView(), false);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private synchronized void setExpectingLocation(final int forLocation) {
        if (animator instanceof Animator) {
            ((Animator) animator).cancel();
            animator = null;
        }
        if (forLocation != 0) {
            View existingView = getListAdapter().getExistingView(getListView(), forLocation);
            if (existingView != null) {
                final View v = existingView.findViewById(R.id.menu_select_location);
                if (v != null) {
                    // Pulse the select location button while waiting for a map selection
                    ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.5f);
                    anim.setDuration(2000);
                    // CycleInterpolator with 0.5 cycles maps progress t to sin(pi t), so alpha
                    // falls from 1 to 0.5 at 1000 ms and returns to 1 at 2000 ms; the infinite
                    // repeat keeps the pulse going until it is cancelled.
                    anim.setInterpolator(new CycleInterpolator(0.5f));
                    anim.setRepeatCount(ValueAnimator.INFINITE);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Restores full opacity, so a cancelled pulse never leaves the button
                            // half faded.
                            v.setAlpha(1.0f);
                        }
                    });
                    anim.start();
                    animator = anim;
                }
            }
        }
        expectingLocation = forLocation;
    }
}
