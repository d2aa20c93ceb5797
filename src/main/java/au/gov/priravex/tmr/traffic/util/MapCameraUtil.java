/*
 * Moves the camera of the activity's GoogleMap to show a displayable, a set of incidents or a
 * single point. Bounds-based moves go through Displayable.Util.adjustForMenu and a density-scaled
 * padding. Point moves use newLatLngZoom. Every update ends in move, which returns early when the
 * activity has no map. Incident sets are gathered by include, which skips incidents without a
 * centre and counts the rest, so callers can choose between centring on one point and framing
 * several.
 */
package au.gov.priravex.tmr.traffic.util;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

/**
 * Camera moves that frame what a screen shows. Nothing happens while the map is not ready.
 */
public final class MapCameraUtil {

    /**
     * Zoom level used whenever only one point is to be shown.
     */
    private static final float SINGLE_POINT_ZOOM = 15f;
    /**
     * Margin kept around framed bounds, in density-independent pixels; padding() converts it to
     * screen pixels.
     */
    private static final int PADDING_DP = 48;

    private MapCameraUtil() {
    }

    /**
     * Frames the displayable's bounds, kept clear of the menu. True also draws it on the map first
     * (callers pass false for what they have drawn already) and moves smoothly.
     */
    public static void zoomToDisplayable(Displayable displayable, MainActivity activity, boolean animate) {
        // The null map check here guards only addToMap; the camera move below is checked again
        // inside move.
        if (animate && displayable != null && activity.getMap() != null) {
            displayable.addToMap(activity, activity.getMap(), activity.getMapGeoJsonLayer());
        }
        // A null displayable, or one without bounds, leaves the camera where it is.
        LatLngBounds bounds = displayable == null ? null : displayable.getBounds();
        if (bounds != null) {
            // The same flag also picks animateCamera or moveCamera inside move.
            move(activity, CameraUpdateFactory.newLatLngBounds(Displayable.Util.adjustForMenu(activity, bounds), padding(activity)), animate);
        }
    }

    /**
     * Frames the location and the incidents; with no incidents it centres on the location.
     */
    public static void zoomToLocationAndSurroundingIncidents(LatLng location, Collection<Incident> incidents, MainActivity activity) {
        // The builder starts with the location, so build() has at least one point even when no
        // incident is added.
        LatLngBounds.Builder builder = LatLngBounds.builder().include(location);
        // A count of zero means only the location is in the builder; for example two incidents
        // that both lack a centre count 0, and the map centres on the location at
        // SINGLE_POINT_ZOOM.
        if (include(builder, incidents) == 0) {
            centerLocationOnMap(location, activity, SINGLE_POINT_ZOOM);
        } else {
            zoomToBounds(builder.build(), activity);
        }
    }

    /**
     * Centres on the lone incident when exactly one has a centre, frames them all when several do,
     * and does nothing when none do.
     */
    public static void zoomToGroupOfIncidents(Collection<Incident> incidents, MainActivity activity) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        int count = include(builder, incidents);
        // One included point gives bounds of zero size whose centre is that point, so the map
        // centres at zoom 15 instead of framing.
        if (count == 1) {
            centerLocationOnMap(builder.build().getCenter(), activity, SINGLE_POINT_ZOOM);
        } else if (count > 1) {
            zoomToBounds(builder.build(), activity);
        }
    }

    /**
     * Point moves are always animated; a null location does nothing.
     */
    public static void centerLocationOnMap(LatLng location, MainActivity activity, float zoom) {
        if (location != null) {
            move(activity, CameraUpdateFactory.newLatLngZoom(location, zoom), true);
        }
    }

    /**
     * The incident itself must be non-null; a null centre is passed on and ignored by
     * centerLocationOnMap.
     */
    public static void centerIncidentOnMap(Incident incident, MainActivity activity, float zoom) {
        centerLocationOnMap(incident.getCentre(), activity, zoom);
    }

    /**
     * Adds the centre of each incident that has one and returns how many were added.
     */
    private static int include(LatLngBounds.Builder builder, Collection<Incident> incidents) {
        int count = 0;
        for (Incident incident : incidents) {
            LatLng centre = incident.getCentre();
            if (centre != null) {
                builder.include(centre);
                count++;
            }
        }
        return count;
    }

    private static void zoomToBounds(LatLngBounds bounds, MainActivity activity) {
        move(activity, CameraUpdateFactory.newLatLngBounds(Displayable.Util.adjustForMenu(activity, bounds), padding(activity)), true);
    }

    /**
     * For example, density 2.0 gives 48 × 2 = 96 pixels and density 1.5 gives 72.
     */
    private static int padding(MainActivity activity) {
        return Math.round(PADDING_DP * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * All camera changes in this class pass through here, which is where a missing map is
     * tolerated.
     */
    private static void move(MainActivity activity, CameraUpdate update, boolean animate) {
        GoogleMap map = activity.getMap();
        if (map == null) {
            return;
        }
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }
}
