/*
 * Shows only the bridges from the incident feed, both as a list and on the map. Like the
 * all-incidents list, it listens for content handler refreshes, loads the current collection after
 * layout when no refresh is running, and stops listening in onDestroy. displayIncidents is
 * overridden to sort the bridges, build one list item per bridge, and zoom the map to them when
 * asked.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.content.Context;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.QldTrafficContentHandler;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.menu.items.DisabledMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.IncidentMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.LoadingMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;
import au.gov.priravex.tmr.traffic.util.ObservableArrayList;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class BridgesFragment extends IncidentListFragment implements QldTrafficContentHandler.IncidentRefreshListener {
    @Override
    protected Menu createMenu (Context context) {
        // The fallback item carries the bridge icon and the no-bridges string.
        return new LoadingMenu()
                .setFallback(new DisabledMenuItem(R.id.fragment_display_image, R.drawable.ic_bridge, R.string.no_bridges));
    }

    @Override
    protected void displayIncidents (Menu menu, List<Incident> incidents, boolean updateMap) {
        // Sorting comes first so that the rows and the map collection are both built in the sorted
        // order.
        sortIncidents(incidents);

        // all the incidents data is moved into this list
        List<MenuItem> items = new ArrayList<>(incidents.size());
        if (incidents.size() > 0)
            for (Incident incident : incidents)
                items.add(new IncidentMenuItem(incident));

        ObservableArrayList<MenuItem> observableArrayList = ListMenu.getListMenu(menu);
        // An empty result clears the menu rather than replacing its contents.
        if (items.size() > 0)
            observableArrayList.replace(items);
        else
            observableArrayList.clear();

        // When a map update is requested, a collection of just these bridges is built with
        // show-all enabled and the camera zooms to it.
        if (updateMap) {
            IncidentCollection incidentCollection = new IncidentCollection(incidents, getContext());
            incidentCollection.setShowAllIncidentsOnMap(true);
            MapCameraUtil.zoomToDisplayable(incidentCollection, (MainActivity)getActivity(), false);
        }
    }

    @Override
    protected void registerReceivers () {
        super.registerReceivers();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.getContentHandler().addRefreshListener(this);
    }

    @Override
    public void wasLaidOut () {
        super.wasLaidOut();

        // reloading the incidents
        MainActivity activity = (MainActivity) getActivity();
        // The load is skipped while a refresh runs, because onRefreshComplete delivers the data
        // then. Load errors are ignored.
        if (activity != null && !activity.getContentHandler().isRefreshing())
            activity.getContentHandler().getAllIncidents().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(incidentCollection -> displayIncidents(getMenu(), incidentCollection.getAllBridges(), true), error -> { });
    }

    @Override
    public void onRefreshStarted () {

    }

    @Override
    public void onRefreshComplete (IncidentCollection incidentCollection) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showDefaultMapContent();
            // Unlike the all-incidents list, a completed refresh passes true here, so the camera
            // zooms back to the bridges after every refresh.
            displayIncidents(getMenu(), incidentCollection.getAllBridges(), true);
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        ((MainActivity) getActivity()).getContentHandler().removeRefreshListener(this);
    }
}
