package au.gov.priravex.tmr.traffic.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Geographic helpers.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * The initial bearing from one point to the other, in degrees clockwise from north, 0..360.
     */
    public static double bearingToCoordinates(LatLng from, LatLng to) {
        return (SphericalUtil.computeHeading(from, to) + 360) % 360;
    }
}
