/*
 * Lists every incident the content handler reports as possibly visible, using
 * IncidentListFragment's display. It adds itself as a refresh listener when receivers are
 * registered and removes itself in onDestroy. After layout it loads the current incidents off the
 * main thread unless a refresh is running. Each completed refresh redraws the list without moving
 * the map.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.QldTrafficContentHandler;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;

import rx.android.schedulers.AndroidSchedulers;

public class AllIncidentsFragment extends au.gov.priravex.tmr.traffic.fragments.incidents.IncidentListFragment implements QldTrafficContentHandler.IncidentRefreshListener {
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
        MainActivity activity = (MainActivity) getActivity();
        // The load is skipped during a refresh because onRefreshComplete will deliver the data. It
        // runs on the io scheduler and delivers on the main thread, and an error leaves the list
        // unchanged.
        if (activity != null && !activity.getContentHandler().isRefreshing())
            activity.getContentHandler().getAllIncidents().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(incidentCollection -> displayIncidents(getMenu(), incidentCollection.getAllPossiblyVisibleIncidents(), true), error -> { });
    }

    @Override
    public void onRefreshStarted () {

    }

    @Override
    public void onRefreshComplete (IncidentCollection incidentCollection) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showDefaultMapContent();
            // updateMap is false here, so a refresh leaves the camera where it is, unlike the
            // initial load.
            displayIncidents(getMenu(), incidentCollection.getAllPossiblyVisibleIncidents(), false);
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.getContentHandler().removeRefreshListener(this);
    }
}
