/*
 * Shows calendar events as a list and as map markers. After layout it starts the calendar loader.
 * When events arrive it builds one row and one point per event, replaces the rows, swaps the old
 * markers for a new collection, zooms to it, and then starts an incident loader built from those
 * points. Tapping an event row pushes a detail fragment, and other rows go to the base class.
 * Markers are removed when the data comes back null or empty, and again in onDestroy.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.loaders.CalendarLoader;
import au.gov.priravex.tmr.traffic.loaders.RPCIncidentLoader;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.LoadingMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.CalendarInstance;
import au.gov.priravex.tmr.traffic.model.GeoJSON;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The ListsIncidents contract is met through lookupIncident, which reads incidents from the map
 * content rather than from either loader's results.
 */
public class CalendarFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<List<CalendarInstance>>, MainActivity.ListsIncidents {
    @Override
    protected Menu createMenu (Context context) {
        // The fallback item shows the calendar icon with the no-events title and subtitle strings.
        return new LoadingMenu()
                .setFallback(new TwoLineMenuItem(R.id.fragment_display_image, R.drawable.ic_calendar,
                        R.string.calendar_no_events_title, R.string.calendar_no_events_subtitle));
    }

    @Override
    public void wasLaidOut () {
        super.wasLaidOut();
        // The results arrive in this fragment's onLoadFinished, where they are matched by this
        // loader id.
        BasicLoader.startLoader(getLoaderManager(), R.id.loader_events_calendar, null, this, false);
    }

    @Override
    public Loader<List<CalendarInstance>> onCreateLoader (int loaderId, Bundle args) {
        // Returns null for any other id, or when the fragment has no activity.
        FragmentActivity activity = getActivity();
        if (activity != null && loaderId == R.id.loader_events_calendar)
            return new CalendarLoader(activity);

        return null;
    }

    /**
     * Holds the markers drawn for the last non-empty load. It stays null until the first events
     * arrive.
     */
    private Displayable mCalendarEvents;

    private void clearCalendarEventsFromMap(){
        if(mCalendarEvents != null)
            mCalendarEvents.removeFromMap();
    }

    /**
     * The incident loader needs callbacks separate from the calendar ones, because this fragment
     * already implements LoaderCallbacks for the calendar result type.
     */
    private LoaderManager.LoaderCallbacks<List<Incident>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Incident>>() {
        @Override
        public Loader<List<Incident>> onCreateLoader (int i, Bundle bundle) {
            FragmentActivity activity = getActivity();
            // An RPCIncidentLoader is built only for the incidents id, and it receives the bundle
            // as its arguments.
            if (activity != null && i == R.id.loader_incidents)
                return new RPCIncidentLoader(activity, bundle);
            return null;
        }

        @Override
        public void onLoadFinished (Loader<List<Incident>> loader, List<Incident> incidents) {
        }

        @Override
        public void onLoaderReset (Loader<List<Incident>> loader) {
        }
    };

    @Override
    public void onLoadFinished (Loader<List<CalendarInstance>> loader, List<CalendarInstance> data) {
        // Only the calendar loader's results are handled here. This if has no braces, so the whole
        // if/else below belongs to it.
        if (loader.getId() == R.id.loader_events_calendar)
            if (data != null && data.size() > 0) {
                List<MenuItem> items = new ArrayList<>(data.size());
                List<GeoJSON> locations = new ArrayList<>(data.size());
                for (CalendarInstance ci : data) {
                    items.add(new CalendarInstanceMenuItem(ci));
                    // Each event adds one point from its location, so the points follow the same
                    // order as the rows.
                    locations.add(GeoJSON.point(ci.getLocation()));
                }
                ListMenu.getListMenu(getMenu()).replace(items);
                // The old markers are removed before the field is overwritten. Otherwise the
                // previous collection would stay on the map with no reference left to remove it.
                clearCalendarEventsFromMap();
                mCalendarEvents = new DisplayableCollection<>(data);
                MapCameraUtil.zoomToDisplayable(mCalendarEvents, (MainActivity) getActivity(), true);
                LoaderManager loaderManager = getLoaderManager();
                if (loaderManager != null) {
                    // The incident query is built from the event points collected above, so it
                    // covers the same events.
                    BasicLoader.startLoader(loaderManager, R.id.loader_incidents,
                            RPCIncidentLoader.getArgs(locations, 2000, true),
                            loaderCallbacks, false);
                } else {
                    // With no loader manager, the rows and markers are still updated, but no
                    // incident load starts.
                    Log.e(TAG, "Loader manager is null");
                }
            } else {
                // Null or empty data clears the rows and the event markers.
                ListMenu.getListMenu(getMenu()).clear();
                clearCalendarEventsFromMap();
            }
    }

    @Override
    public void onLoaderReset (Loader<List<CalendarInstance>> loader) {

    }

    @Override
    public void onMenuItemSelected (Context context, View view, Menu menu, MenuItem item) {
        if (item instanceof CalendarInstanceMenuItem) {
            CalendarInstance ci = ((CalendarInstanceMenuItem) item).getCalendarInstance();
            Callbacks callbacks = getCallbacks();
            // The tag joins the class name with the event title, so two events with the same title
            // share one tag.
            callbacks.pushFragment(
                    this,
                    CalendarInstanceFragment.createInstance(ci),
                    CalendarInstanceFragment.class.getSimpleName() + ci.getTitle()
            );
        } else
            super.onMenuItemSelected(context, view, menu, item);
    }

    public static class CalendarInstanceMenuItem extends TwoLineMenuItem {
        private final CalendarInstance calendarInstance;

        public CalendarInstanceMenuItem (CalendarInstance ci) {
            // Event rows show the calendar icon with the event's title and subtitle, and they keep
            // the event itself for the detail screen.
            super(0, R.drawable.ic_calendar, ci.getTitle(), ci.getSubtitle());
            calendarInstance = ci;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: the base item's fields
         * first, then the event.
         */
        public CalendarInstanceMenuItem (Parcel parcel) {
            super(parcel);
            calendarInstance = parcel.readParcelable(CalendarInstanceMenuItem.class.getClassLoader());
        }

        public CalendarInstance getCalendarInstance () {
            return calendarInstance;
        }

        public static final Parcelable.Creator<CalendarInstanceMenuItem> CREATOR = new SimpleCreator<>(CalendarInstanceMenuItem.class);

        @Override
        public void writeToParcel (Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(calendarInstance, flags);
        }
    }

    @Override
    public Incident lookupIncident (String uuid) {
        // Only the first element of the map content is checked, and only when the content is a
        // DisplayableCollection. For example, content whose first element is not an
        // IncidentCollection returns null.
        Displayable mapContent = getMapContent();
        if (mapContent instanceof DisplayableCollection) {
            DisplayableCollection dc = (DisplayableCollection) mapContent;
            if (dc.size() > 0) {
                Displayable d = (Displayable) dc.get(0);
                if (d instanceof IncidentCollection) {
                    return ((IncidentCollection) d).getIncidentById(uuid);
                }
            }
        }

        return null;
    }

    public static final String TAG = "Calendar";

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Removing the markers here stops them from staying on the map after the fragment is
        // destroyed.
        clearCalendarEventsFromMap();
    }
}
