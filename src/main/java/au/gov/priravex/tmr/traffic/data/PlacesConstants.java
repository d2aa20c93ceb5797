/*
 * Shared read-only map constants: two named coordinates, a default location that aliases Brisbane,
 * a maximum automatic zoom level, and one rectangular bound.
 */
package au.gov.priravex.tmr.traffic.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

public class PlacesConstants {
    public static final LatLng Brisbane = new LatLng(-27.466282, 153.026439);
    public static final LatLng GoldCoast = new LatLng(-27.981228, 153.401594);
    public static final LatLng DefaultLocation = Brisbane;
    public static final float kMaxAutoZoom = 15.0f;
    /**
     * RectangularBounds.newInstance takes the southwest corner first and the northeast corner
     * second.
     */
    public static final RectangularBounds QLDBounds =
            RectangularBounds.newInstance(new LatLng(-28.997609, 138.676787), new LatLng(-10.597092, 153.807364));
}
