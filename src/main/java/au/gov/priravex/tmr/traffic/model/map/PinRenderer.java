package au.gov.priravex.tmr.traffic.model.map;

import maps.MapHandle;

import clustering.Cluster;
import clustering.ClusterManager;

import android.content.Context;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import mapmodel.MarkerOptions;

import icons.IconGenerator;

/**
 * Draws each incident with the marker settings stored on that incident. The cluster colour depends
 * on the filter type given at construction.
 */
public class PinRenderer extends DefaultClusterRenderer<Incident> {

    private Context context;
    private GroupingCollectionPredicateFactory.FILTER_TYPE filter_type;

    private final IconGenerator mClusterIconGenerator;

    public PinRenderer(Context context,
                       final MapHandle map,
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

        // Copies settings from the incident's own MarkerOptions onto the options being rendered.
        // This happens before the default handling runs in super.
        markerOptions.b0(storedMarkerOptions.N());
        markerOptions.m0(storedMarkerOptions.X());
        markerOptions.n0(storedMarkerOptions.Y());
        markerOptions.i0(storedMarkerOptions.R());
        markerOptions.d0(storedMarkerOptions.P(), storedMarkerOptions.Q());

        super.onBeforeClusterItemRendered(incident, markerOptions);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<Incident> cluster) {
        return super.shouldRenderAsCluster(cluster);
    }

    @Override
    protected int getColor(int clusterSize) {
        // clusterSize is ignored, so every cluster of one filter type gets the same colour.
        // FILTER_CAMERAS uses a fixed ARGB literal instead of a resource.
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
        // Any filter type without a case here gets the inactive pin colour.
        return context.getResources().getColor(R.color.map_pin_inactive);
    }
}
