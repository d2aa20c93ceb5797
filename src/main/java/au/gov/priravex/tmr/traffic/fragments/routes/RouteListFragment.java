/*
 * Lists the user's saved routes in a menu and draws them on the map, using a LoaderManager loader
 * under R.id.route_loader that wasLaidOut starts. When loading finishes, onLoadFinished builds one
 * SavedRouteItem per route, swaps them into the content section of a compound menu, and zooms the
 * map to the routes kept in mDisplayRoutes. Clicking a saved route destroys the loader, opens a
 * ViewRouteFragment and removes this list's routes from the map; onDestroy removes them as well.
 * SavedRouteItem also provides populateView, which DirectionsListFragment reuses to draw colour
 * markers and incident positions.
 */
package au.gov.priravex.tmr.traffic.fragments.routes;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.loaders.MyRoutesLoader;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.CompoundMenu;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.LoadingMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.menu.menus.SingletonMenu;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.DisplayRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;
import au.gov.priravex.tmr.traffic.util.ObservableArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Displays a list of the saved routes.
 *
 * The results are listed in the menu and the routes are displayed on the map.
 *
 * Clicking on a route opens a ViewRouteFragment.
 */
public final class RouteListFragment extends MenuFragment
        implements LoaderManager.LoaderCallbacks<List<DisplayRoute>>, MainActivity.ListsIncidents {

    /**
     * Routes from the last finished load, in load order, used to remove their lines from the map;
     * null until the first load finishes.
     */
    private DisplayableCollection<DisplayRoute> mDisplayRoutes;

    /**
     * Menu item for a saved route, showing its colour and incidents.
     */
    public static class SavedRouteItem extends TwoLineMenuItem {

        public static final Parcelable.Creator<SavedRouteItem> CREATOR = new SimpleCreator<>(SavedRouteItem.class);

        /**
         * Consumes every touch so the incident seek bars act as read-only position markers.
         */
        private static final View.OnTouchListener IGNORE = new View.OnTouchListener() {
            /*
             * Static so that one instance can be kept by the class and we
             * can use it over and over again for every incident view.
             */
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                return true;
            }
        };

        public final DisplayRoute route;

        public SavedRouteItem(final Context context, final DisplayRoute route) {
            // Shows the route icon, with the display name as title; the subtitle is formatted in
            // getSubTitle.
            super(0, R.drawable.ic_route, route.getDisplayName(context), R.string.format_incident_count_title);
            this.route = route;
        }

        public SavedRouteItem(final Parcel from) {
            super(from);
            this.route = from.readParcelable(SavedRouteItem.class.getClassLoader());
        }

        /**
         * Tints the icon and flip images and the divider with the route colour, then shows one
         * seek bar per incident position. Each position is a fraction along the route scaled to
         * the bar's maximum, so 0.25 with a maximum of 100 gives progress 25; a NaN position hides
         * its bar but keeps its slot. incidents must have an entry at every index whose position
         * is not NaN.
         */
        public static void populateView(final View view, int colour, List<Incident> incidents, float[] positions) {
            View colourView = view.findViewById(R.id.icon);
            if (colourView instanceof ImageView) {
                setColourFilter((ImageView) colourView, colour);
            }
            colourView = view.findViewById(R.id.flip);
            if (colourView instanceof ImageView) {
                setColourFilter((ImageView) colourView, colour);
            }
            colourView = view.findViewById(R.id.divider);
            if (colourView != null) {
                colourView.setBackgroundColor(colour);
            }
            final View v = view.findViewById(R.id.incidents);
            if (v instanceof ViewGroup) {
                final ViewGroup incidentsView = (ViewGroup) v;
                // Extra bars are trimmed from the front and missing ones inflated straight into
                // the container, so a reused view ends with exactly positions.length children.
                while (incidentsView.getChildCount() > positions.length) {
                    incidentsView.removeViewAt(0);
                }
                LayoutInflater inflater = null;
                while (incidentsView.getChildCount() < positions.length) {
                    if (inflater == null) {
                        inflater = LayoutInflater.from(view.getContext());
                    }
                    inflater.inflate(R.layout.menu_item_incident, incidentsView, true);
                }

                final Resources resources = view.getResources();
                for (int i = 0; i < positions.length; i++) {
                    if (Float.isNaN(positions[i])) {
                        incidentsView.getChildAt(i).setVisibility(View.INVISIBLE);
                    } else {
                        final SeekBar seekBar = (SeekBar) incidentsView.getChildAt(i);
                        seekBar.setVisibility(View.VISIBLE);
                        seekBar.setProgress((int)(positions[i] * seekBar.getMax()));
                        seekBar.setOnTouchListener(IGNORE);
                        // The thumb shows the route icon of the incident type at the same index,
                        // so incidents and positions must be in the same order.
                        seekBar.setThumb(resources.getDrawable(incidents.get(i).getIncidentType().getRouteIcon()));
                    }
                }
            }
        }

        private static void setColourFilter(ImageView view, int colour) {
            view.setColorFilter(colour);
        }

        @Override
        public View createView(final View previous, final ViewGroup parent) {
            final View view = super.createView(previous, parent);
            populateView(view, route.colour, route.incidents, route.getIncidentPositions());
            return view;
        }

        @Override
        protected String getSubTitle(final Context context) {
            return context.getString(subTitleResource, route.getIncidentCount(), route.getSummary(context));
        }

        @Override
        protected int getViewResource() {
            return R.layout.menu_item_directions;
        }

        @Override
        public boolean onClick(final Context context, final MenuFragment fragment, final Menu menu, final View view) {
            // Inside a RouteListFragment a click opens the route through manageRoute and is
            // reported as handled; elsewhere the superclass handles it.
            if (fragment instanceof RouteListFragment) {
                ((RouteListFragment)fragment).manageRoute(route);
                return true;
            } else {
                return super.onClick(context, fragment, menu, view);
            }
        }

        @Override
        public void writeToParcel(final Parcel into, final int flags) {
            super.writeToParcel(into, flags);
            into.writeParcelable(route, flags);
        }
    }

    @Override
    public void onLoadFinished(final Loader<List<DisplayRoute>> loader, List<DisplayRoute> list) {
        final FragmentActivity activity = getActivity();
        // Ignored when the list is null or the fragment has no activity; otherwise mDisplayRoutes
        // is replaced by a new collection in load order.
        if (list != null && activity != null) {
            final ObservableArrayList<MenuItem> contentMenu = getContentMenu();
            final List<MenuItem> menuItems = new ArrayList<>(list.size());

            mDisplayRoutes = new DisplayableCollection<>(list.size());

            for (DisplayRoute route: list) {
                menuItems.add(new SavedRouteItem(activity, route));
                mDisplayRoutes.add(route);
            }

            // The content list is locked while its items are swapped in one replace call.
            synchronized (contentMenu) {
                contentMenu.replace(menuItems);
            }
            // Zooms to fit all loaded saved routes.
            MapCameraUtil.zoomToDisplayable(mDisplayRoutes, (MainActivity) getActivity(), true);
        }
    }

    /**
     * Internal method to remove the routes from the map.
     */
    private void clearRoutesFromMap() {
        if (mDisplayRoutes != null) {
            for (DisplayRoute route: mDisplayRoutes) {
                route.removeFromMap();
            }
        }
    }

    /**
     * Internal method to get the menu container
     *
     * @return the visual list of menu items of loaded routes.
     */
    private ListMenu getContentMenu() {
        // Both casts rely on the menu built in createMenu, whose content section must be a
        // ListMenu.
        return (ListMenu) ((CompoundMenu) getMenu()).getContent();
    }

    @Override
    protected Menu createMenu(final Context context) {
        // A fixed title comes first, then the loading section; its fallback is the add-route item,
        // whose id onMenuItemSelected checks.
        return new CompoundMenu(
                new SingletonMenu(new TitleMenuItem(R.id.my_routes_title, R.string.title_my_routes)),
                new LoadingMenu().setFallback(new TwoLineMenuItem(R.id.menu_item_add_route,
                                                    R.drawable.lexicon_ico_plus,
                                                    R.string.add_route_title,
                                                    R.string.add_route_summary)));
    }

    @Override
    protected boolean forceMapTrafficOff() {
        return true;
    }

    /**
     * Returns the routes shown on the map, except the given one, in the default colour for their mode.
     */
    public List<DisplayRoute> getRoutes(final DisplayRoute exclude) {
        // Works from the map content rather than mDisplayRoutes; anything other than a
        // DisplayableCollection gives an empty list. A null exclude keeps every route, and matches
        // are by id.
        final Displayable content = super.getMapContent();
        if (content instanceof DisplayableCollection) {
            final List<DisplayRoute> displayableCollection = (DisplayableCollection<DisplayRoute>) content;
            final List<DisplayRoute> routes = new ArrayList<>(displayableCollection.size());
            // Add each route other than the excluded one, with the default colour for its mode
            // and without incidents.
            for (DisplayRoute r : displayableCollection) {
                if (exclude == null || !r.getId().equals(exclude.getId())) {
                    int colour;

                    // Transit routes get the public transport colour and every other mode gets the
                    // driving colour.
                    if (r.getMode() == TransportMode.Transit) {
                        colour = getActivity().getResources().getColor(R.color.route_public_transport);
                    } else {
                        colour = getActivity().getResources().getColor(R.color.route_driving);
                    }

                    // New route objects are built, so the routes on the map keep their own colour
                    // and incidents.
                    routes.add(new DisplayRoute(r.route, colour, Collections.emptyList()));
                }
            }

            return routes;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Incident lookupIncident(final String uuid) {
        if (uuid == null) {
            return null;
        }

        // Like getRoutes, searches the routes in the map content, returning the first incident
        // whose id matches, or null.
        final Displayable displayable = super.getMapContent();

        if (displayable instanceof DisplayableCollection) {

            final DisplayableCollection<DisplayRoute> displayableCollection = (DisplayableCollection<DisplayRoute>) displayable;

            for (DisplayRoute route: displayableCollection) {
                final List<Incident> incidents = route.incidents;
                if (incidents != null) {
                    for (Incident i : incidents) {
                        if (uuid.equals(i.getId())) {
                            return i;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void manageRoute(final DisplayRoute route) {
        if (getActivity() != null) {
            // The loader is destroyed before the route view is pushed; wasLaidOut starts it again
            // for the same id when this list is laid out again.
            getLoaderManager().destroyLoader(R.id.route_loader);
            getCallbacks().pushFragment(this, ViewRouteFragment.createInstance(route), ViewRouteFragment.class.getSimpleName());
            clearRoutesFromMap();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<DisplayRoute>> onCreateLoader(int id, Bundle args) {
        final FragmentActivity activity = getActivity();
        if (activity != null && id == R.id.route_loader) {
            // Only the route loader id gets a loader; any other id, or no activity, gives null.
            return new MyRoutesLoader(activity);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearRoutesFromMap();
    }

    @Override
    public void onLoaderReset(Loader<List<DisplayRoute>> loader) {
    }

    @Override
    public void onMenuItemSelected(final Context context, final View view, final Menu menu, final MenuItem item) {
        if(item.getId() == R.id.menu_item_add_route) {
            // The add-route item shows the home map item instead of opening a route.
            getCallbacks().showItem(R.id.miMapHome, true);
        } else {
            super.onMenuItemSelected(context, view, menu, item);
        }
    }

    @Override
    protected boolean shouldFastScroll() {
        final Menu menu = getMenu();
        // Fast scrolling is enabled only above 10 menu entries.
        return menu.size() > 10;
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        // Runs on every layout, restarting loading after manageRoute destroyed the loader.
        BasicLoader.startLoader(getLoaderManager(), R.id.route_loader, this);
    }
}
