/*
 * Checks whether a point lies inside the regions RegionManager loads for quick reports, and the
 * point-in-polygon test used for area alerts, where a hole counts as outside.
 */
package au.gov.priravex.tmr.traffic.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionManagerTest {

    @Test
    public void quickReportsAreServedInsideTheShippedRegionsOnly() {
        // Needs the application context, which Robolectric supplies.
        RegionManager regions = new RegionManager(RuntimeEnvironment.getApplication());
        assertTrue(regions.isLatLngInRegions(new LatLng(-16.92, 145.77)));  // Cairns
        assertFalse(regions.isLatLngInRegions(new LatLng(-27.47, 153.02))); // Brisbane
    }

    @Test
    public void areaAlertPolygonHolesAreOutside() {
        // Coordinates are longitude first, as in GeoJSON: the outer ring spans 153 to 154 east and
        // -27 to -28, and the second ring is a hole from 153.4 to 153.6 and -27.4 to -27.6.
        Polygon polygon = new Polygon(new Ring(new double[][]{{153, -27}, {154, -27}, {154, -28}, {153, -28}, {153, -27}}));
        polygon.addRing(new Ring(new double[][]{{153.4, -27.4}, {153.6, -27.4}, {153.6, -27.6}, {153.4, -27.6}, {153.4, -27.4}}));

        // Inside the square but clear of the hole is in; the hole's centre is out, and so is
        // -26.5, north of the square.
        assertTrue(RegionManager.isUserWithinPolygon(new LatLng(-27.2, 153.2), polygon));
        assertFalse(RegionManager.isUserWithinPolygon(new LatLng(-27.5, 153.5), polygon));
        assertFalse(RegionManager.isUserWithinPolygon(new LatLng(-26.5, 153.5), polygon));
    }
}
