/*
 * Holds the incidents for one filter type and shows them on the map as clustered pins, together
 * with their GeoJSON shapes and area alerts. setIncidents must run before setVisible does
 * anything. The first setVisible builds the ClusterManager, routes its item clicks to
 * MainActivity, and asks the GroupingCollectionManager to re-register itself as the map's
 * listener. After that the manager forwards camera changes, which recluster the pins and, while
 * the collection is visible, show GeoJSON only above zoom 7. It also forwards marker clicks, which
 * go to the ClusterManager.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import android.content.Context;
import android.preference.PreferenceManager;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Collection;

public class GroupingCollection implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    /**
     * The comparison is strictly greater: at zoom 7.0 the GeoJSON shapes are hidden, and at 7.5
     * they are shown.
     */
    private static final int kMinZoomForGeoJson = 7;

    private GoogleMap    mMap;
    private Context mContext;
    private Collection<Incident> incidentsList;
    private GroupingCollectionPredicateFactory.FILTER_TYPE filterType;

    private ClusterManager<Incident> clusterManager;
    private boolean mVisible;

    public GroupingCollection(GroupingCollectionPredicateFactory.FILTER_TYPE type) {
        filterType = type;
    }

    private ClusterManager<Incident> getClusterManager(Context context, GoogleMap map) {
        // Created once per collection. The context must be a MainActivity, or the casts below
        // throw ClassCastException.
        if (clusterManager == null) {
            mMap = map;
            clusterManager = new ClusterManager<>(context, map);
            clusterManager.setOnClusterItemClickListener( ((MainActivity) context)::onMarkerClick );
            // Its MarkerManager takes the map's marker listener; hand it back to the manager that
            // asks every collection.
            ((MainActivity) context).getGroupingCollectionManager().registerMapListeners(map);
        }

        // On every call, a new PinRenderer for the given map and this filterType replaces the
        // previous renderer.
        PinRenderer renderer = new PinRenderer(context, map, clusterManager, filterType);
        clusterManager.setRenderer(renderer);
        return clusterManager;

    }

    public Collection<Incident> getIncidents() {
        return incidentsList;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (clusterManager != null) {
            // Reclusters on each camera change, so pins merge or split as the zoom changes.
            clusterManager.onCameraIdle();
        }
        if (mVisible) {
            toggleGeoJson(cameraPosition.zoom > kMinZoomForGeoJson, mMap);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returns false until setVisible has created the cluster manager.
        return clusterManager != null && clusterManager.onMarkerClick(marker);
    }

    public void setIncidents(Collection<Incident> incidents) {
        this.incidentsList = incidents;
    }

    public synchronized void setVisible(boolean visible, Context context, GoogleMap map) {

        // Without incidents nothing is created or hidden, so a setVisible(false) that comes before
        // setIncidents leaves no cluster manager.
        if (incidentsList == null) {
            return;
        }
        mContext = context;
        ClusterManager<Incident> clusterManager = getClusterManager(context, map);
        mVisible = visible;
        if (visible) {
            boolean showGeoJson = map.getCameraPosition().zoom > kMinZoomForGeoJson;
            // Area alerts are shown when the preference has never been set. GeoJSON follows the
            // current zoom with the same threshold that onCameraChange uses.
            boolean showAreaAlerts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_area_alerts", true);
            showIncidents(clusterManager, map, showGeoJson, showAreaAlerts);
        } else {
            hideIncidents(clusterManager, map);
        }

    }

    private void hideIncidents(ClusterManager<Incident> clusterManager, GoogleMap map) {

        // Calling cluster() after clearItems is what takes the cleared pins off the map.
        clusterManager.clearItems();
        clusterManager.cluster();
        toggleGeoJson(false, map);
        toggleAreaAlerts(false, map);
    }

    private void showIncidents(ClusterManager<Incident> clusterManager, GoogleMap map, boolean showGeoJson, boolean showAreaAlerts) {
        // Reload the clustered items with this collection's incidents and redraw them.
        clusterManager.clearItems();
        clusterManager.addItems(incidentsList);
        clusterManager.cluster();

        toggleGeoJson(showGeoJson, map);
        toggleAreaAlerts(showAreaAlerts, map);
    }

    private void toggleAreaAlerts(boolean visible, GoogleMap map) {
        for (Incident incident : incidentsList) {
            if (incident.hasAreaAlertFeature()) {
                incident.setShowAreaAlert(visible, map);
            }
        }
    }

    private void toggleGeoJson(boolean visible, GoogleMap map) {
        // Only incidents that carry the matching feature are touched. The list is the filtered
        // view that the manager supplies, so it is evaluated again on each pass.
        for (Incident incident : incidentsList) {
            if (incident.hasGeoJsonFeature()) {
                incident.setShowGeoJson(visible, map);
            }
        }
    }

}
