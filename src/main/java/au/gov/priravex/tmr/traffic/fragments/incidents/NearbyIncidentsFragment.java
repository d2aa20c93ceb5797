package au.gov.priravex.tmr.traffic.fragments.incidents;

import com.google.android.gms.maps.LocationSource;

import android.location.Location;
import android.util.Log;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Lists incidents near the user and reloads once the user is TRIGGER_RELOAD metres from where the
 * last reload happened.
 */
public class NearbyIncidentsFragment extends IncidentListFragment implements LocationSource.OnLocationChangedListener {
    private static final String TAG = "IncidentListFragment";
    public static final int SEARCH_M = 1500;

    private int listenerId;

    /**
     * We have to keep track of the last location we searched at so we don't do it too often.
     */
    private LatLng lastLoad;

    /**
     * The distance in metres between the user and the last incident list load before we will reload and update the list.
     */
    private static final int TRIGGER_RELOAD = 100;

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // lastLoad is not set by the first load in wasLaidOut, so the first location fix
            // always forces a reload.
            if (lastLoad != null) {
                float[] results = new float[1];
                // results[0] receives metres. An 80 m move is ignored; a 120 m move reloads.
                Location.distanceBetween(lastLoad.latitude, lastLoad.longitude, latLng.latitude, latLng.longitude, results);
                if (results[0] < TRIGGER_RELOAD) {
                    // If we haven't moved much, no need to update.
                    return;
                }
            }
            triggerLoadingOfNearbyIncidents(true);
            // Updated only on reload, so distance is measured from the last load point and small
            // moves add up until they pass 100 m.
            lastLoad = latLng;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed on pause using the id returned by addLocationListener; wasLaidOut registers
        // again.
        MoveCellar.getInstance(getActivity()).removeLocationListener(listenerId);

    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        listenerId = MoveCellar.getInstance(getActivity()).addLocationListener(this);
        // The first load is not forced.
        triggerLoadingOfNearbyIncidents(false);
    }

    /**
     * Triggers the loading of nearby incidents.
     *
     * @param forceRefresh Passed on to getIncidentsNearby.
     */
    private void triggerLoadingOfNearbyIncidents(boolean forceRefresh) {
        ((MainActivity) getActivity()).getContentHandler().getIncidentsNearby(forceRefresh).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(collection -> displayIncidents(super.getMenu(), collection, false),
                        e -> Log.e(TAG, "Error loading nearby incidents.", e));
    }

    /**
     * Adds incident menu items to the menu and zooms the map to them and the user. The zoom flag is ignored.
     *
     * @param menu      The menu to add to.
     * @param incidents The incidents to add.
     * @param zoom      Ignored.
     */
    @Override
    protected void displayIncidents(Menu menu, List<Incident> incidents, boolean zoom) {
        // Always passes false, so the base class never zooms and this class frames the map itself.
        super.displayIncidents(menu, incidents, false);
        // A null result moves to the user; an empty list still goes through zoomToNearbyIncidents.
        if (incidents == null) {
            ((MainActivity) getActivity()).goToUserLocation();
        } else {
            zoomToNearbyIncidents(new IncidentCollection(incidents, getContext()));
        }
    }

    /**
     * Zooms the map to the {@link IncidentCollection} parameter.
     *
     * @param incidentCollection The incidents that will be zoomed to, together with the user position.
     */
    public void zoomToNearbyIncidents(IncidentCollection incidentCollection) {
        MainActivity activity = (MainActivity) getActivity();

        // This can run after the fragment is detached.
        if (activity == null) {
            return;
        }

        // The user is included in the framing. With a location fix the zoom is built around the
        // user's position; otherwise only around the incidents.
        incidentCollection.setIncludeUser(true);
        if (activity.getCellar().getUserLocation() != null) {
            LatLng userLatLng = new LatLng(activity.getCellar().getUserLocation().getLatitude(), activity.getCellar().getUserLocation().getLongitude());
            MapCameraUtil.zoomToLocationAndSurroundingIncidents(userLatLng, incidentCollection, (MainActivity) getActivity());
        } else {
            MapCameraUtil.zoomToGroupOfIncidents(incidentCollection, (MainActivity) getActivity());
        }
    }

}
