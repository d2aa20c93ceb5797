/*
 * Lists loading zones taken from the content handler's incident collection. Data arrives by two
 * paths. In the first, wasLaidOut subscribes to getAllIncidents on the io scheduler and receives
 * the result on the main thread, but only when no refresh is running. In the second,
 * onRefreshComplete is called by the content handler, which holds this fragment as a listener from
 * registerReceivers until onDestroy. Both paths call displayIncidents with zoom true. That
 * override shows one flat list with no section titles, sorted by the parent's distance ordering,
 * and frames every zone on the map.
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

public class LoadingZonesFragment extends IncidentListFragment implements QldTrafficContentHandler.IncidentRefreshListener {

    @Override
    protected Menu createMenu(Context context) {
        return new LoadingMenu().setFallback(new DisabledMenuItem(R.id.no_item, R.drawable.ic_database, R.string.no_loading_zones));
    }

    @Override
    protected void displayIncidents(Menu menu, List<Incident> incidents, boolean zoom) {
        // Sorts in place by minimum distance from the user, or from
        // PlacesConstants.DefaultLocation when the user location is unknown.
        sortIncidents(incidents);
        List<MenuItem> items = new ArrayList<>(incidents.size());
        if (incidents.size() > 0) {
            for (Incident incident : incidents) {
                items.add(new IncidentMenuItem(incident));
            }
        }

        // Replaces the rows when any zones exist and otherwise clears them.
        ObservableArrayList<MenuItem> menuList = ListMenu.getListMenu(menu);

        if (items.size() > 0) {
            menuList.replace(items);
        } else {
            menuList.clear();
        }

        // Unlike the parent, the map collection includes every zone without the canAppearOnMap
        // filter.
        if (zoom) {
            IncidentCollection incidentCollection = new IncidentCollection(incidents, getContext());
            incidentCollection.setShowAllIncidentsOnMap(true);
            MapCameraUtil.zoomToDisplayable(incidentCollection, (MainActivity) getActivity(), false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).getContentHandler().removeRefreshListener(this);
    }

    @Override
    public void onRefreshComplete(IncidentCollection incidentCollection) {
        MainActivity activity = (MainActivity) getActivity();

        // The callback can arrive after the fragment has detached, when getActivity is null.
        if (activity != null) {
            activity.showDefaultMapContent();
            displayIncidents(super.getMenu(), incidentCollection.getAllLoadingZones(), true);
        }
    }

    @Override
    public void onRefreshStarted() {

    }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.getContentHandler().addRefreshListener(this);
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        MainActivity activity = ((MainActivity) getActivity());

        // While a refresh is running, onRefreshComplete will deliver the zones, so no second fetch
        // starts here. The error handler is empty, so a failed fetch leaves the menu unchanged.
        if (activity != null && !activity.getContentHandler().isRefreshing()) {
            activity.getContentHandler().getAllIncidents().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(collection -> displayIncidents(super.getMenu(), collection.getAllLoadingZones(), true), error -> { });
        }
    }
}
