/*
 * Latitude and longitude pair, convertible to the maps library's LatLng.
 */
package au.gov.priravex.tmr.traffic.model.google;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleLatLng {
    double lat;
    double lng;

    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }
}
