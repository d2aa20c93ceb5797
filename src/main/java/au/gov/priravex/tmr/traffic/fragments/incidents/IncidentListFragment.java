package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesConstants;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.loaders.RPCIncidentLoader;
import au.gov.priravex.tmr.traffic.menu.items.DisabledMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.IncidentMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.LoadingMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;
import au.gov.priravex.tmr.traffic.util.ObservableArrayList;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Inherit from me if you want a menu of incident menu items that zooms to the incidents on the map
 */
public class IncidentListFragment extends MenuFragment implements MainActivity.ListsIncidents {
    private static final String TAG = "IncidentListFragment";

    /**
     * Comparator function for sorting incident menu items ascending.
     */
    private static final Comparator<IncidentMenuItem> ASCENDING = new Comparator<IncidentMenuItem>() {
        @Override
        public int compare(IncidentMenuItem lhs, IncidentMenuItem rhs) {
            // Items with no incident sort first. After that, start time decides and end time
            // breaks ties.
            Incident left = lhs.getIncident();
            Incident right = rhs.getIncident();

            if (left == null) {
                return right == null ? 0 : -1;
            } else if (right == null) {
                return 1;
            }

            int result = compareDates(left.getStartTime(), right.getStartTime());

            if (result == 0) {
                // Now order by end time.
                result = compareDates(left.getEndTime(), right.getEndTime());
            }

            return result;
        }

        private int compareDates(Date lhs, Date rhs) {
            if (lhs == null) {
                return rhs == null ? 0 : -1;
            } else if (rhs == null) {
                return 1;
            } else if (lhs.equals(rhs)) {
                return 0;
            }
            // Null dates sort before any date. Equal dates give 0 before before() is used, so the
            // order stays consistent.
            return lhs.before(rhs) ? -1 : 1;
        }
    };
    /**
     * Comparator function for sorting incident menu items descending.
     */
    private static final Comparator<IncidentMenuItem> DESCENDING = Collections.reverseOrder(ASCENDING);

    /**
     * The loader callbacks used to load incidents by location.
     */
    protected final LoaderManager.LoaderCallbacks<List<Incident>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Incident>>() {
        @Override
        public void onLoadFinished(Loader<List<Incident>> loader, List<Incident> data) {
            // Location-based results are always zoomed to.
            displayIncidents(getMenu(), data, true);
        }

        @Override
        public Loader<List<Incident>> onCreateLoader(int id, Bundle args) {
            FragmentActivity a = getActivity();
            // Loaders are only made inside MainActivity and for ids RPCIncidentLoader accepts;
            // otherwise null is returned.
            if (a instanceof MainActivity && RPCIncidentLoader.isAppropriateId(id)) {
                return new RPCIncidentLoader(a, args);
            }
            return null;
        }

        @Override
        public void onLoaderReset(Loader<List<Incident>> loader) {

        }
    };

    @Override
    protected Menu createMenu(Context context) {
        return new LoadingMenu().setFallback(new DisabledMenuItem(R.id.no_item, R.drawable.ic_database, R.string.no_incidents_found));
    }

    /**
     * Adds incident menu items to the menu and optionally zooms the map so they fit on the screen.
     *
     * @param menu      The menu to add to.
     * @param incidents The incidents to add.
     * @param zoom      Whether to zoom the map.
     */
    protected void displayIncidents(Menu menu, List<Incident> incidents, boolean zoom) {
        // A null or empty list only clears a ListMenu and never zooms.
        if (incidents != null && incidents.size() > 0) {

            // Sorting runs before bucketing, so each bucket keeps this order. The default sorts by
            // distance and returns true, which skips the time sorts below.
            boolean sorted = sortIncidents(incidents);

            final List<MenuItem> realTime = new ArrayList<>(incidents.size());
            final List<IncidentMenuItem> current = new ArrayList<>(incidents.size());
            final List<IncidentMenuItem> lower = new ArrayList<>(incidents.size());

            List<Incident> displayableIncidents = new ArrayList<>(incidents.size());

            // Incidents that cannot appear on the map are left out of both the list and the zoom.
            // The rest go to red alert, then current at now, else lower.
            if (shouldFilterTimes()) {
                // One timestamp is used for the whole pass, so every incident is judged against
                // the same moment.
                Date now = new Date();
                for (Incident incident : incidents) {
                    if (incident.canAppearOnMap()) {
                        if (incident.isRedAlert()) {
                            realTime.add(new IncidentMenuItem(incident));
                        } else if (incident.isCurrent(now)) {
                            current.add(new IncidentMenuItem(incident));
                        } else {
                            lower.add(new IncidentMenuItem(incident));
                        }
                        displayableIncidents.add(incident);
                    }
                }
            } else {
                // Don't show categories.
                for (Incident incident : incidents) {
                    // Without filtering, every incident is listed and zoomed to, including ones
                    // canAppearOnMap would reject.
                    current.add(new IncidentMenuItem(incident));
                    displayableIncidents.add(incident);
                }
            }

            // If the incidents are unsorted, sort by start and end time.
            if (!sorted) {
                // Current incidents run latest start first and the rest earliest first. Red alerts
                // keep their input order.
                Collections.sort(current, DESCENDING);
                Collections.sort(lower, ASCENDING);
            }

            ObservableArrayList<MenuItem> list = ListMenu.getListMenu(menu);

            // Bit mask of the non-empty buckets: 1 realtime, 2 current, 4 lower. For example,
            // current plus lower gives 6.
            int sections = (realTime.isEmpty() ? 0 : 1)  // Realtime incidents
                         | (current.isEmpty()  ? 0 : 2)  // Current incidents
                         | (lower.isEmpty()    ? 0 : 4); // Non-current incidents.

            // sections & (sections - 1) is zero only when one bit is set: 4 & 3 = 0, but 6 & 5 =
            // 4. A single bucket is shown without titles.
            if (sections == 0) {
                list.clear();
            } else if ((sections & (sections - 1)) == 0) {
                // Just one category, always the case when shouldFilterTimes() returns false.
                list.replace(sections == 1 ? realTime : (sections == 2 ? current : lower));
            } else {
                // Titles go only before non-empty buckets, always in the order realtime, current,
                // future.
                List<MenuItem> items = new ArrayList<>();

                // If it's more than one, add titles.
                if ((sections & 1) > 0) {
                    items.add(new TitleMenuItem(R.id.incident_type_realtime, R.string.incident_section_title_realtime));
                    items.addAll(realTime);
                }

                if ((sections & 2) > 0) {
                    items.add(new TitleMenuItem(R.id.incident_type_current, R.string.incident_section_title_current));
                    items.addAll(current);
                }

                if ((sections & 4) > 0) {
                    items.add(new TitleMenuItem(R.id.incident_type_future, R.string.incident_section_title_future));
                    items.addAll(lower);
                }

                list.replace(items);
            }

            if (zoom) {
                // The zoom covers incidents from every bucket, with all of them forced onto the
                // map.
                IncidentCollection incidentCollection = new IncidentCollection(displayableIncidents, getContext());
                incidentCollection.setShowAllIncidentsOnMap(true);
                MapCameraUtil.zoomToDisplayable(incidentCollection, (MainActivity) getActivity(), false);
            }
        } else if (menu instanceof ListMenu) {
            ((ListMenu) menu).clear();
        }
    }

    @Override
    public Incident lookupIncident(String id) {
        // Incidents can only be found when the map content is an IncidentCollection; otherwise the
        // result is null.
        Displayable displayable = super.getMapContent();
        if (displayable instanceof IncidentCollection) {
            return ((IncidentCollection) displayable).getIncidentById(id);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * @return If the fragment should display categorised entries, or non-categorised one big list.
     */
    protected boolean shouldFilterTimes() {
        return true;
    }

    /**
     * Sort a list of incidents so that they can more easily be displayed. This has a default implementation that sorts the list by distance from
     * the user. Implementors may wish to apply different ordering.
     *
     * @param incidents The list of incidents to order.
     * @return A boolean indicating if the list was ordered.
     */
    public boolean sortIncidents(List<Incident> incidents) {
        LatLng latLng;
        // When the user's location is unknown, distances are measured from
        // PlacesConstants.DefaultLocation.
        Location centre = ((MainActivity) getActivity()).getCellar().getUserLocation();
        if (centre != null) {
            latLng = new LatLng(centre.getLatitude(), centre.getLongitude());
        } else {
            latLng = PlacesConstants.DefaultLocation;
        }

        // Sorts the caller's list in place, nearest first.
        Collections.sort(incidents, (lhs, rhs) -> {
            Float d1 = lhs.getMinimumDistanceTo(latLng);
            Float d2 = rhs.getMinimumDistanceTo(latLng);
            return d1.compareTo(d2);
        });

        // Always true, so callers skip their time-based sort.
        return true;
    }
}
