/*
 * Callback interface through which an implementer receives each new Location.
 */
package au.gov.priravex.tmr.traffic.interfaces;

import android.location.Location;

public interface LocationUpdateListener {
    void updateLocation(Location location);
}
