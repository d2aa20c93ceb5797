/*
 * Shows one calendar event's details above a list of the active incidents within SEARCH_M metres
 * of the event's location. createInstance stores the event in the fragment arguments. onCreate
 * reads it back and moves the camera to it. wasLaidOut then starts the RPC incident loader around
 * the event, and the inherited loaderCallbacks hand the result to displayIncidents. The menu is
 * compound: the first part holds the event rows and the second is the parent's incident menu,
 * which is the only part displayIncidents changes. Tapping the event row opens the event's content
 * URI in another activity.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.loaders.RPCIncidentLoader;
import au.gov.priravex.tmr.traffic.menu.items.IncidentMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.CompoundMenu;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.CalendarInstance;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.DateTimeFormat;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CalendarInstanceFragment extends IncidentListFragment {

    /**
     * Parcel bundle key for the calendar event, a CalendarInstance.
     */
    private static final String PARCEL_EVENT = "event";

    /**
     * Search distance in metres for incidents around the calendar event.
     */
    public static final int SEARCH_M = 2000;

    /**
     * The calendar event.
     */
    private CalendarInstance event;

    /**
     * Creates an instance of CalendarInstanceFragment with the given calendar event.
     *
     * @param event
     *         The calendar event to display.
     * @return A new instance of CalendarInstanceFragment.
     */
    public static CalendarInstanceFragment createInstance(CalendarInstance event) {
        // The event travels in the arguments bundle rather than a field so that onCreate can
        // restore it when the fragment is recreated.
        Bundle args = new Bundle();
        args.putParcelable(PARCEL_EVENT, event);
        CalendarInstanceFragment fragment = new CalendarInstanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Menu createMenu(Context context) {
        // Order matters: the event rows come first and the parent's loading menu second, because
        // displayIncidents picks the incident list by index 1.
        return new CompoundMenu(new ListMenu(new MenuItem[]{
                new TwoLineMenuItem(R.id.drawer_item_Calendar_event, R.drawable.ic_calendar, event.getTitle(), event.getCalendarName()),
                new InformationMenuItem(0, event.getAddress(), event.getDescription()),
                new InformationMenuItem(0, String.format(Locale.ENGLISH, DateTimeFormat.printDateRange(event.getBeginMillis(), event.getEndMillis())))
        }), super.createMenu(context));
    }

    @Override
    protected void displayIncidents(Menu menu, List<Incident> incidents, boolean zoom) {
        // Narrows to the incident sub-menu so that replacing or clearing items never touches the
        // event rows.
        if (menu instanceof CompoundMenu) {
            menu = ((CompoundMenu) menu).getMenus().get(1);
        }

        // Gathers the incident collection and the event so that a single camera move frames both.
        DisplayableCollection allIncidents = new DisplayableCollection(2);

        // A null or empty result clears the incident rows, but the camera still moves to the event
        // alone.
        if (incidents != null && incidents.size() > 0) {
            // Put the active incidents into the list.
            List<MenuItem> items = new ArrayList<>(incidents.size());
            List<Incident> it = new ArrayList<>();
            for (Incident incident : incidents) {
                // Only active incidents are listed and mapped, in the order they arrive, with no
                // sorting or section titles, unlike the parent.
                if (incident.isActive()) {
                    items.add(new IncidentMenuItem(incident));
                    it.add(incident);
                }
            }

            if (menu instanceof ListMenu)
                ((ListMenu) menu).replace(items);
            allIncidents.add(new IncidentCollection(it, getContext()));
        } else {
            if (menu instanceof ListMenu) {
                ((ListMenu) menu).clear();
            }
        }

        // Added after the incidents so the camera also covers the event, even when no incidents
        // were found.
        allIncidents.add(event);

        MapCameraUtil.zoomToDisplayable(allIncidents, (MainActivity) getActivity(), false);
    }

    @Override
    public Incident lookupIncident(String id) {
        // Expects the map content to be a DisplayableCollection whose first entry is an
        // IncidentCollection. Any other shape falls back to the parent, which only handles map
        // content that is itself an IncidentCollection.
        IncidentCollection incidentCollection = null;
        Displayable displayable = super.getMapContent();
        if (displayable instanceof DisplayableCollection) {
            displayable = (Displayable) ((DisplayableCollection) displayable).get(0);
            if (displayable instanceof IncidentCollection) {
                incidentCollection = (IncidentCollection) displayable;
            }
        }

        if (incidentCollection != null) {
            return incidentCollection.getIncidentById(id);
        } else {
            return super.lookupIncident(id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the class loader lets the bundle unparcel the app's CalendarInstance class,
        // which the default loader may not find.
        getArguments().setClassLoader(getClass().getClassLoader());
        event = getArguments().getParcelable(PARCEL_EVENT);

        // Moves the camera to the event right away, before any incidents have loaded.
        if (event != null) {
            MapCameraUtil.zoomToDisplayable(event, (MainActivity) getActivity(), false);
        }
    }

    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
        // Every other item goes to the parent's handling.
        if (item.getId() == R.id.drawer_item_Calendar_event) {
            Uri uri = event.getContentUri();
            Activity a = getActivity();
            // getActivity is null once the fragment is detached, and the event may have no content
            // URI. In either case the tap does nothing.
            if (a != null && uri != null) {
                a.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
            }
        } else {
            super.onMenuItemSelected(context, view, menu, item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        // Uses the inherited loaderCallbacks, which create an RPCIncidentLoader for this id and
        // call displayIncidents with zoom true. The event must already have been restored in
        // onCreate.
        BasicLoader.startLoader(getLoaderManager(), R.id.rpc_incident_loader_id, RPCIncidentLoader.getArgs(event.getLocation(), SEARCH_M, true), loaderCallbacks, false);
    }
}
