/*
 * Runs a route search from the origin, destination, modes and waypoints stored in the fragment
 * arguments, and shows the results both as menu entries and as routes on the main activity's map.
 * wasLaidOut starts the search through setUpRouteLoader when no route lists exist, and otherwise
 * puts the existing routes back on the map. Each route the loader emits is inserted into the menu
 * at its place, drawn on the map, and has the driving incidents redisplayed. The two route lists
 * and the subscription are shared state: null lists mean a search has not started or must start
 * again, which is why selecting a route mid-search nulls them. Selecting a route opens a
 * ViewRouteFragment and clears these routes from the map, and onDestroy cancels the search and
 * clears the map as well.
 */
package au.gov.priravex.tmr.traffic.fragments.routes;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.loaders.GoogleRouteLoader;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TranslinkDisclaimerHelper;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.ViewMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.google.DisplayGoogleRoute;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

/*
 * Displays the routes returned by a route search.
 *
 * The results are listed in the menu and the routes are displayed on the map.
 */
public class DirectionsListFragment extends MenuFragment implements MainActivity.ListsIncidents {

    /**
     * The driving routes; in the same order as the menu.
     */
    private DisplayableCollection<DisplayGoogleRoute> mDrivingRoutes;
    /**
     * Transit routes, kept in the menu after the driving routes with a disclaimer item ahead of
     * the first one; created together with the driving list in setUpRouteLoader.
     */
    private DisplayableCollection<DisplayGoogleRoute> mPublicTransportRoutes;

    /**
     * Active route search; set to null when the stream terminates or when a route is picked
     * mid-search, and cancelled in onDestroy.
     */
    private rx.Subscription mRoutesSubscription;

    /**
     * Bundle keys for the arguments written by createInstance; the whole bundle is later handed to
     * GoogleRouteLoader in setUpRouteLoader.
     */
    private static final String INTS_MODES = "modes";
    private static final String PARCEL_ORIGIN = "origin";
    private static final String PARCEL_DEST = "destination";
    private static final String PARCEL_WAYPOINTS = "waypoints";
    private static final String TAG = "DirectionsList";

    /**
     * Menu item for a route returned by the search, linked to the {@link DisplayGoogleRoute}.
     */
    public static class DirectionsMenuItem extends TwoLineMenuItem {

        /**
         * Parcelable creator needed so the item can be rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<DirectionsMenuItem> CREATOR = new SimpleCreator<>(DirectionsMenuItem.class);

        private final DisplayGoogleRoute route;

        public DirectionsMenuItem(final DisplayGoogleRoute route) {
            // The route's toString becomes the title; the subtitle resource is formatted later in
            // getSubTitle with the incident count and summary.
            super(0, 0, route.toString(), R.string.format_incident_count_title);
            this.route = route;
        }

        public DirectionsMenuItem(final Parcel from) {
            super(from);
            // The route is read after the superclass fields, matching the order writeToParcel
            // writes them; changing either order breaks restoring.
            this.route = from.readParcelable(DirectionsMenuItem.class.getClassLoader());
        }

        @Override
        public View createView(final View previous, final ViewGroup parent) {
            final View view = super.createView(previous, parent);
            // Reuses the saved-routes view filler so colour markers and incident markers look the
            // same as in the saved routes list.
            RouteListFragment.SavedRouteItem.populateView(view, route.colour, route.incidents, route.getIncidentPositions());
            return view;
        }

        public DisplayGoogleRoute getRoute() {
            return route;
        }

        @Override
        protected String getSubTitle(final Context context) {
            return context.getString(subTitleResource, route.getIncidentCount(), route.getSummary());
        }

        @Override
        protected int getViewResource() {
            return R.layout.menu_item_directions;
        }

        @Override
        public void writeToParcel(final Parcel into, final int flags) {
            super.writeToParcel(into, flags);
            // Written after the superclass data so the Parcel constructor reads it back in the
            // same order.
            into.writeParcelable(route, flags);
        }
    }

    /**
     * Internal method for displaying the current driving routes incidents to the map.
     */
    private void addIncidentToRoute() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Counts every incident across the driving routes to size the collection; for example, two
        // routes with 3 and 2 incidents give 5. Transit route incidents are not shown here.
        int count = mDrivingRoutes.stream().flatMap(route -> route.incidents.stream()).toArray().length;

        IncidentCollection incidents = new IncidentCollection(count, activity);
        for (DisplayGoogleRoute route: mDrivingRoutes) {
            incidents.addAll(route.incidents);
        }

        // Called after each emitted route and on re-layout, so the collection is rebuilt from all
        // driving routes each time rather than added to.
        activity.displayRouteIncidentsCollection(incidents);
    }

    private void clearRoutesFromMap() {
        // Transit lines are removed first; for driving routes the incident display is also reset
        // before their lines are removed.
        if (mPublicTransportRoutes != null) {
            for (DisplayGoogleRoute route: mPublicTransportRoutes) {
                route.removeFromMap();
            }
        }
        if (mDrivingRoutes != null) {
            resetIncidentOnMap();
            for (DisplayGoogleRoute route: mDrivingRoutes) {
                route.removeFromMap();
            }
        }
    }

    /**
     * Creates a new instance of this {@link MenuFragment} with the specified parameters.
     * @param origin the origin of the route
     * @param destination the destination of the route
     * @return a new {@link DirectionsListFragment} instance
     */
    public static DirectionsListFragment createInstance(final RouteLocation origin, final RouteLocation destination,
                                                        final Collection<TransportMode> modes,
                                                        final ArrayList<RouteLocation> waypoints) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable(PARCEL_ORIGIN, origin);
        arguments.putParcelable(PARCEL_DEST, destination);
        // Modes are stored as enum ordinals via TransportMode.ordinals rather than as objects.
        arguments.putIntArray(INTS_MODES, TransportMode.ordinals(modes));
        arguments.putParcelableArrayList(PARCEL_WAYPOINTS, waypoints);

        final DirectionsListFragment fragment = new DirectionsListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected Menu createMenu(final Context context) {
        final ListMenu menu;
        // Both lists are created together in setUpRouteLoader, so null means loading hasn't
        // started yet or must start again; the loading item is the last entry, and the loader
        // removes it by position when done.
        if (mDrivingRoutes == null || mPublicTransportRoutes == null) {
            final ViewMenuItem loadingItem = new ViewMenuItem(R.id.menu_item_message, R.layout.menu_item_loading);
            //noinspection RedundantCast
            loadingItem.setViewCreatedListener((final View view) ->
                                                       ((TextView)view.findViewById(R.id.text)).setText(R.string.loading_routes));

            menu = new ListMenu(3, loadingItem);
        } else {
            menu = new ListMenu(3);
            // The rebuilt order matches the order the loader inserts in: driving routes, then the
            // disclaimer only when transit routes exist, then transit routes.
            for (DisplayGoogleRoute route: mDrivingRoutes) {
                menu.add(new DirectionsMenuItem(route));
            }
            if (!mPublicTransportRoutes.isEmpty()) {
                menu.add(TranslinkDisclaimerHelper.getPublicTransportDisclaimerItem(getActivity()));
            }
            for (DisplayGoogleRoute route: mPublicTransportRoutes) {
                menu.add(new DirectionsMenuItem(route));
            }
        }
        return menu;
    }

    @Override
    protected boolean forceMapTrafficOff() {
        return true;
    }

    @Override
    public Incident lookupIncident(final String uuid) {
        // Searches the incidents of all driving and transit routes by id and returns the first
        // match; a null id, no lists yet, or no match gives null.
        if (uuid == null)
            return null;

        final List<DisplayGoogleRoute> routes = getRoutes();
        if (routes != null) {
            for (DisplayGoogleRoute route: routes) {
                final List<Incident> incidents = route.incidents;
                if (incidents != null) {
                    for (Incident incident : incidents) {
                        if (uuid.equals(incident.getId()))
                            return incident;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The search is cancelled before the map is cleared so no later emission draws routes
        // again.
        if (mRoutesSubscription != null) {
            mRoutesSubscription.unsubscribe();
        }

        clearRoutesFromMap();
    }

    @Override
    public void onMenuItemSelected(final Context context, final View view, final Menu menu, final MenuItem item) {
        if (item instanceof DirectionsMenuItem) {
            // The chosen route opens in its own fragment, and this list's lines are taken off the
            // map so only that route stays in view.
            getCallbacks().pushFragment(this, ViewRouteFragment.createInstance(((DirectionsMenuItem) item).getRoute()),
                                        ViewRouteFragment.class.getSimpleName());
            clearRoutesFromMap();

            if (mRoutesSubscription != null) {
                mRoutesSubscription.unsubscribe();
                // Unsubscribing skips the terminate callback; keep only the loading item and drop
                // the partial lists so the search starts again when this list is laid out again.
                final ListMenu listMenu = (ListMenu) getMenu();
                // The loading item is still last because doOnTerminate never ran, so removing
                // index 0 until one entry is left keeps only it; two driving items, a disclaimer,
                // one transit item and the loading item need four removals.
                while (listMenu.size() > 1) {
                    listMenu.remove(0);
                }
                mDrivingRoutes = null;
                mPublicTransportRoutes = null;
                mRoutesSubscription = null;
            }

        } else {
            super.onMenuItemSelected(context, view, menu, item);
        }
    }

    public void setUpRouteLoader(Bundle arguments) {
        FragmentActivity activity = getActivity();
        ListMenu listMenu = (ListMenu) getMenu();

        // Both lists exist from here on, so getRoutes no longer returns null and wasLaidOut will
        // not start another search.
        mDrivingRoutes = new DisplayableCollection<>();
        mPublicTransportRoutes = new DisplayableCollection<>();

        if (activity != null) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            // Loading runs on the io scheduler and results arrive on the main thread, since every
            // callback changes the menu or the map.
            mRoutesSubscription = new GoogleRouteLoader(arguments)
                    .loadRoutesAsObservables(getActivity())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(() -> {
                        // Remove the loading item.
                        listMenu.remove(listMenu.size() - 1);
                        // Runs on both completion and error; the last entry is the loading item
                        // because every route and the disclaimer are inserted before it by index.
                        mRoutesSubscription = null;
                    }).subscribe(
                     (DisplayGoogleRoute route) -> {

                         if (route.getMode().equals(TransportMode.Driving)) {
                             // Inserted at the current driving count, after earlier driving routes
                             // and ahead of the disclaimer, transit routes and loading item.
                             listMenu.add(mDrivingRoutes.size(), new DirectionsMenuItem(route));
                             mDrivingRoutes.add(route);

                         } else if (route.getMode().equals(TransportMode.Transit)) {
                             // With 2 driving routes and no transit yet, the index is 2, the
                             // disclaimer goes in at 2 and the route at 3; a second transit route
                             // gets 2+1=3, raised to 4, just after the first transit item and
                             // before the loading item.
                             int index = mDrivingRoutes.size() + mPublicTransportRoutes.size();
                             if (mPublicTransportRoutes.size() == 0) {
                                 listMenu.add(index, TranslinkDisclaimerHelper.getPublicTransportDisclaimerItem(getActivity()));
                             }
                             index++;
                             listMenu.add(index, new DirectionsMenuItem(route));
                             mPublicTransportRoutes.add(route);
                         }

                         // Each route is drawn as soon as it arrives instead of waiting for the
                         // whole search.
                         route.addToMap(mainActivity, mainActivity.getMap(), mainActivity.getMapGeoJsonLayer());

                         addIncidentToRoute();

                         // The camera fits all routes received so far, so it widens as more
                         // arrive.
                         MapCameraUtil.zoomToDisplayable(getRoutes(), mainActivity, false);
                         ViewRouteFragment.clearSaved();
                     },
                     e -> {
                         // Errors are logged and the user is told the search failed.
                         Log.e(TAG, "error when getting routes with incidents: " + e.getMessage(), e);
                         // doOnTerminate still runs after an error, so the loading item is removed
                         // in this case too.
                         Toast.makeText(getActivity(), "Route search failed.", Toast.LENGTH_LONG).show();
                     },
                     () -> {
                         // doOnTerminate has already removed the loading item, so with no routes
                         // the menu is left holding only this title.
                         if (mDrivingRoutes.isEmpty() && mPublicTransportRoutes.isEmpty()) {
                             Toast.makeText(getActivity(), "No routes returned by search.", Toast.LENGTH_LONG).show();
                             listMenu.add(new TitleMenuItem(R.id.directions_no_routes_title, R.string.summary_no_routes));
                         }
                     });
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        final Bundle arguments = getArguments();
        final MainActivity activity = (MainActivity) getActivity();

        List<DisplayGoogleRoute> routes = getRoutes();

        // No lists means loading hasn't started or must start again, so loading starts; otherwise
        // the lists already exist and their routes are put back on the map.
        if (routes == null) {
            // The loader's results go into the menu built by createMenu, which holds the loading
            // item.
            setUpRouteLoader(arguments);

        } else {
            // Force re-adding of the routes to the map.
            if (mDrivingRoutes != null) {
                // Routes come off the map when a route is selected, so they are drawn again when
                // this list returns.
                mDrivingRoutes.addToMap(activity, activity.getMap(), activity.getMapGeoJsonLayer());
                addIncidentToRoute();
            }
            if (mPublicTransportRoutes != null) {
                mPublicTransportRoutes.addToMap(activity, activity.getMap(), activity.getMapGeoJsonLayer());
            }
            // getRoutes() returns both driving and public transport.
            MapCameraUtil.zoomToDisplayable(getRoutes(), (MainActivity) getActivity(), false);
        }
    }

    @Override
    protected boolean shouldFastScroll() {
        final Menu menu = getMenu();
        // Fast scrolling is enabled only above 10 menu entries.
        return menu.size() > 10;
    }

    /**
     * @return all the routes (driving and transit) being displayed by this {@link DirectionsListFragment}
     */
    private DisplayableCollection<DisplayGoogleRoute> getRoutes() {
        DisplayableCollection<DisplayGoogleRoute> routes;
        // Null only when both lists are null; otherwise a new collection of the driving routes
        // followed by the transit routes.
        if (mDrivingRoutes == null && mPublicTransportRoutes == null) {
            routes = null;
        } else {
            routes = new DisplayableCollection<>(mDrivingRoutes);
            routes.addAll(mPublicTransportRoutes);
        }
        return routes;
    }

    private void resetIncidentOnMap(){
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            // Reapplying the activity's map content filter is how the incident display is reset
            // once the driving routes are removed.
            activity.applyMapContentFilter();
        }
    }
}
