/*
 * Draws clustered incident markers on a Google Map. Each single incident's marker copies its look
 * from the incident's own marker options, and cluster markers take a colour chosen from the filter
 * type fixed at construction.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.GoogleMap;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import android.content.Context;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.ui.IconGenerator;

public class PinRenderer extends DefaultClusterRenderer<Incident> {

    private Context context;
    private GroupingCollectionPredicateFactory.FILTER_TYPE filter_type;

    private final IconGenerator mClusterIconGenerator;

    public PinRenderer(Context context,
                       final GoogleMap map,
                       final ClusterManager<Incident> clusterManager,
                       GroupingCollectionPredicateFactory.FILTER_TYPE FILTER_TYPE) {
        super(context, map, clusterManager);
        this.context = context;
        filter_type = FILTER_TYPE;
        mClusterIconGenerator = new IconGenerator(context.getApplicationContext());
    }

    @Override
    protected void onBeforeClusterItemRendered(Incident incident, MarkerOptions markerOptions) {

        MarkerOptions storedMarkerOptions = incident.getMarkerOptions(context);

        markerOptions.icon(storedMarkerOptions.getIcon());
        markerOptions.snippet(storedMarkerOptions.getSnippet());
        markerOptions.title(storedMarkerOptions.getTitle());
        markerOptions.position(storedMarkerOptions.getPosition());
        markerOptions.infoWindowAnchor(storedMarkerOptions.getInfoWindowAnchorU(), storedMarkerOptions.getInfoWindowAnchorV());

        super.onBeforeClusterItemRendered(incident, markerOptions);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<Incident> cluster) {
        return super.shouldRenderAsCluster(cluster);
    }

    @Override
    protected int getColor(int clusterSize) {
        // The colour depends only on the filter type and ignores clusterSize. Incidents and events
        // share one colour, cameras use a fixed ARGB literal, and any other type gets the inactive
        // pin colour. The filter type must be non-null, because a switch on a null enum throws.
        switch (filter_type) {
            case FILTER_INCIDENTS:
                return context.getResources().getColor(R.color.map_pin_active);
            case FILTER_CLOSURES:
                return context.getResources().getColor(R.color.map_pin_closure);
            case FILTER_CONGESTION:
                return context.getResources().getColor(R.color.map_stoppage_incident_polygon_stroke);
            case FILTER_CAMERAS:
                return 0xFF003E69;
            case FILTER_EVENTS:
                return context.getResources().getColor(R.color.map_pin_active);
        }
        return context.getResources().getColor(R.color.map_pin_inactive);
    }
}
