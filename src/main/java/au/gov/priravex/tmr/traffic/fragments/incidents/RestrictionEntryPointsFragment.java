/*
 * Lists the restriction entry points held by the app's shared content handler, sorted, and zooms
 * the map to fit them. displayIncidents is fed from two paths. wasLaidOut subscribes to
 * getAllIncidents on the io scheduler and receives the result on the main thread, unless a refresh
 * is already running. onRefreshComplete, registered through registerReceivers, redraws after each
 * refresh. onDestroy cancels the subscription and removes the refresh listener, so neither path
 * touches the menu afterwards.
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

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class RestrictionEntryPointsFragment extends IncidentListFragment
    implements QldTrafficContentHandler.IncidentRefreshListener {

    /**
     * Holds the one-off fetch started in wasLaidOut so onDestroy can cancel it.
     */
    private Subscription incidentsSubscription;

    @Override
    protected Menu createMenu(Context context) {
        // A loading menu with a disabled empty-list entry as its fallback.
        return new LoadingMenu().setFallback(new DisabledMenuItem(R.id.no_ontime_preview_incidents, R.drawable.ic_empty_list, R.string.no_ontime_preview_incidents));
    }

    @Override
    protected void displayIncidents(final Menu menu, List<Incident> list, boolean shouldZoom) {
        // Sorting comes first, so menu order follows sortIncidents and not the order the handler
        // supplied.
        sortIncidents(list);
        final List<MenuItem> menuItems = new ArrayList<>(list.size());
        if (list.size() > 0) {
            for (Incident incident : list) {
                menuItems.add(new IncidentMenuItem(incident));
            }
        }
        ObservableArrayList<MenuItem> listMenu = ListMenu.getListMenu(menu);
        if (menuItems.size() > 0) {
            // An empty result clears the list instead of replacing it with nothing.
            listMenu.replace(menuItems);
        } else {
            listMenu.clear();
        }
        if (shouldZoom) {
            // The collection is flagged to show every incident so the zoom covers all entry
            // points, not just a subset.
            IncidentCollection collection = new IncidentCollection(list, getContext());
            collection.setShowAllIncidentsOnMap(true);
            MapCameraUtil.zoomToDisplayable(collection, (MainActivity) getActivity(), false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (incidentsSubscription != null) {
            incidentsSubscription.unsubscribe();
        }
        // Stop listening for incident refreshes
        ((MainActivity) getActivity()).getContentHandler().removeRefreshListener(this);
    }

    @Override
    public void onRefreshComplete(IncidentCollection incidents) {
        // Refresh my incident icons with new data
        MainActivity activity = (MainActivity) getActivity();
        // Refreshes can finish after the fragment has detached, so a null activity skips the
        // redraw.
        if (activity != null) {
            // The default map content is restored before the entry points are redrawn and zoomed.
            activity.showDefaultMapContent();
            displayIncidents(getMenu(), incidents.getAllRestrictionEntryPoints(), true);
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
        MainActivity activity = (MainActivity) getActivity();
        // While a refresh is running, the fetch is skipped and onRefreshComplete delivers the
        // data, which avoids a second concurrent load.
        if (activity != null && !activity.getContentHandler().isRefreshing()) {
            // The error callback is supplied so a failed fetch does not reach RxJava's
            // missing-onError handling.
            incidentsSubscription = activity.getContentHandler().getAllIncidents()
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(incidentCollection -> displayIncidents(getMenu(), incidentCollection.getAllRestrictionEntryPoints(), true),
                            throwable -> {
                                // A failed fetch leaves the menu as it is.
                            });
        }
    }
}
