/*
 * Checks how incidents are placed along a route: each gets the index of the path point nearest to
 * it, divided by the last index, as a fraction from 0 to 1.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import static au.gov.priravex.tmr.traffic.model.cellar.IncidentRulesTest.incident;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayRoutePositionsTest {

	@Test
	public void positionIsTheClosestPathIndexAsAFractionOfTheRoute() {
		// Eleven points 0.01 degrees of longitude apart, so index i maps to i / 10.
		List<LatLng> path = new ArrayList<>();
		for (int i = 0; i <= 10; i++) {
			path.add(new LatLng(-27.5, 153.0 + i * 0.01));
		}
		String farEnd = "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[153.091,-27.501],[153.095,-27.52]]}}";
		List<Incident> incidents = Arrays.asList(
				incident("centre_x", 153.041, "centre_y", -27.49),
				incident("centre_x", 153.0, "centre_y", -27.5, "feature_geojson", farEnd), // its own path wins over the centre
				incident("feature_geojson", farEnd)); // no centre: no position

		// The first centre at 153.041 is nearest index 4, giving 0.4; the second incident's own
		// line starts at 153.091, nearest index 9, giving 0.9 although its centre sits on index 0.
		float[] positions = DisplayRoute.getIncidentPositions(incidents, path);
		assertEquals(3, positions.length);
		assertEquals(0.4f, positions[0], 1e-6);
		assertEquals(0.9f, positions[1], 1e-6);
		assertEquals(Float.NaN, positions[2], 0);

		// A one-point path, a null incident list and an empty path all give an empty array rather
		// than NaN entries.
		assertArrayEquals(new float[0], DisplayRoute.getIncidentPositions(incidents, path.subList(0, 1)), 0);
		assertArrayEquals(new float[0], DisplayRoute.getIncidentPositions(null, path), 0);
		assertArrayEquals(new float[0], DisplayRoute.getIncidentPositions(incidents, Collections.emptyList()), 0);
	}
}
