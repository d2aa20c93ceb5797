/*
 * Owns one GroupingCollection per FILTER_TYPES entry and acts as the single camera and marker
 * listener for the map, forwarding each event to every collection. setIncidents hands each
 * collection a Guava filtered view of the same incident list, built from that type's predicate.
 * changeFilters shows or hides each collection by index. Each GroupingCollection calls
 * registerMapListeners when it creates its ClusterManager, which puts this manager back as the
 * map's listener.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.google.common.base.Predicate;

import com.google.common.collect.Collections2;

public class GroupingCollectionManager  implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private Map<GroupingCollectionPredicateFactory.FILTER_TYPE, GroupingCollection> groupingCollectionList;
    private Context context;

    public GroupingCollectionManager(Context context) {
        this.context = context;
        groupingCollectionList = new HashMap<>();
        // Only FILTER_TYPES get a collection.
        for (GroupingCollectionPredicateFactory.FILTER_TYPE type : GroupingCollectionPredicateFactory.FILTER_TYPES) {
            groupingCollectionList.put(type, new GroupingCollection(type));
        }
    }

    public void changeFilters(boolean[] incidentVisibilities, GoogleMap map) {
        // The index into incidentVisibilities follows FILTER_TYPES order: incidents, closures,
        // events, congestion, cameras, freight. An array longer than 6 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < incidentVisibilities.length; ++i) {
            // An array shorter than 6 leaves the remaining types as they are.
            groupingCollectionList.get(GroupingCollectionPredicateFactory.FILTER_TYPES[i]).setVisible(incidentVisibilities[i], context, map);
        }
    }

    public Collection<Incident> getIncidentsCollection(IncidentCollection incidents, String type) {
        // type must be an exact enum constant name such as "FILTER_CLOSURES". Unknown names give
        // an empty list.
        GroupingCollectionPredicateFactory.FILTER_TYPE key = GroupingCollectionPredicateFactory.fromString(type);
        if (key == null) {
            return new ArrayList<>(0);
        }
        // Collections2.filter returns a live view, so the result follows later changes to
        // incidents and is tested again, preferences included, on each iteration.
        return Collections2.filter(incidents, GroupingCollectionPredicateFactory.buildPredicate(key, context));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        for (GroupingCollection col : groupingCollectionList.values()) {
            col.onCameraChange(cameraPosition);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The info window opens before any collection is asked. Every collection is asked, with no
        // early exit, and the method returns true if any of them handled the click.
        marker.showInfoWindow();
        boolean result = false;
        for (GroupingCollection col : groupingCollectionList.values()) {
            if (col.onMarkerClick(marker)) {
                result = true;
            }
        }
        return result;
    }

    public void registerMapListeners(GoogleMap map) {
        // Set after the main-loop pass in which the maps-utils managers created so far (GeoJSON
        // layer, cluster managers) take the map's listeners.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The first cluster-manager creation in each collection calls this method, so it can
            // be posted several times; each run sets the same two listeners.
            map.setOnCameraChangeListener(this);
            map.setOnMarkerClickListener(this);
        });
    }

    public void setIncidents(IncidentCollection incidents) {
        for (GroupingCollectionPredicateFactory.FILTER_TYPE key : GroupingCollectionPredicateFactory.FILTER_TYPES) {

            // The predicates read SharedPreferences when they are tested, not when they are built.
            // Changing a preference therefore changes what the filtered view returns on its next
            // pass, without another call to setIncidents.
            Predicate<Incident> predicate = GroupingCollectionPredicateFactory.buildPredicate(key, context);
            Collection<Incident> filtered = Collections2.filter(incidents, predicate);
            groupingCollectionList.get(key).setIncidents(filtered);
        }
    }
}
