/*
 * Pins the rules an Incident applies to the server's key-value data: which incidents may go on the
 * map, when one is current or a future event, which impact types count as closures, and how near a
 * point it lies. The incident builder and NOW are imported by the other model tests, so changing
 * them changes those tests too.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncidentRulesTest {
	/**
	 * Seconds since the epoch, the unit of the timestamp fields; tests offset it by whole seconds.
	 */
	public static final long NOW = System.currentTimeMillis() / 1000;
	static final String LINE = "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[153.0,-27.5],[153.01,-27.5]]}}";

	static {
		Incident.Type.values(); // codes are registered when the enum is first used
	}

	/** An incident document as the server sends it: key, value, key, value... */
	public static Incident incident(Object... keyValues) {
		// A HashMap, so a repeated key keeps its last value; type is put first so a caller can
		// override it, as the camera layer test does.
		Map<Object, Object> map = new HashMap<>();
		map.put("type", "Incident");
		// Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException when the
		// last key has no value.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return new Incident(map);
	}

	@Test
	public void mapShowsActiveNonCitsAndFutureRoadworksOrEventsOnly() {
		// An active incident shows unless its type is TMRcs; a future one shows for TMRr and TMRse
		// but not TMRc or brg, and not once its end time has passed.
		assertFalse(incident("incident_type", "TMRcs", "incident_active", true).canAppearOnMap());
		assertTrue(incident("incident_type", "TMRc", "incident_active", true).canAppearOnMap());
		assertTrue(incident("incident_type", "lz", "incident_active", true).canAppearOnMap());
		assertFalse(incident("incident_type", "brg", "start_timestamp", NOW + 3600).canAppearOnMap());
		assertTrue(incident("incident_type", "TMRr", "start_timestamp", NOW + 3600).canAppearOnMap());
		assertTrue(incident("incident_type", "TMRse", "start_timestamp", NOW + 3600).canAppearOnMap());
		assertFalse(incident("incident_type", "TMRc", "start_timestamp", NOW + 3600).canAppearOnMap());
		assertFalse(incident("incident_type", "TMRr", "start_timestamp", NOW + 3600, "end_timestamp", NOW - 60).canAppearOnMap());
	}

	@Test
	public void currentIsStrictlyBetweenStartAndOptionalEndAndFutureNeedsInactive() {
		// Current needs a start before now and, if an end is given, an end after now; an incident
		// with no start is never current.
		assertTrue(incident("start_timestamp", NOW - 60).isCurrent());
		assertTrue(incident("start_timestamp", NOW - 60, "end_timestamp", NOW + 60).isCurrent());
		assertFalse(incident("start_timestamp", NOW - 60, "end_timestamp", NOW - 1).isCurrent());
		assertFalse(incident("start_timestamp", NOW + 60).isCurrent());
		assertFalse(incident("end_timestamp", NOW + 60).isCurrent());
		// A start equal to the given instant is not current, so the comparison is strict; the Date
		// takes milliseconds, hence NOW * 1000.
		assertFalse(incident("start_timestamp", NOW).isCurrent(new Date(NOW * 1000)));

		// A future event needs a start after now and no active flag; an incident with no start is
		// not one.
		assertTrue(incident("start_timestamp", NOW + 3600).isFutureEvent());
		assertFalse(incident("start_timestamp", NOW + 3600, "incident_active", true).isFutureEvent());
		assertFalse(incident("start_timestamp", NOW - 3600).isFutureEvent());
		assertFalse(incident().isFutureEvent());
	}

	@Test
	public void closuresAndRestrictionsAreTheTwoImpactTypes() {
		// Only the impact texts Closures and Road restricted qualify; a missing impact type gives
		// false rather than throwing.
		assertTrue(incident("impact_type", "Closures").isClosureOrRestrictionIncident());
		assertTrue(incident("impact_type", "Road restricted").isClosureOrRestrictionIncident());
		assertFalse(incident("impact_type", "Delays").isClosureOrRestrictionIncident());
		assertFalse(incident().isClosureOrRestrictionIncident());
	}

	@Test
	public void nearbyMeasuresToPathPointsInsideBufferedBounds() {
		// LINE runs 0.01 degrees of longitude east along latitude -27.5, roughly 990 m long.
		Incident line = incident("feature_geojson", LINE);
		LatLng north = new LatLng(-27.499, 153.0); // about 111 m north of the first point
		// A thousandth of a degree of latitude is about 111 m, checked here to within a metre.
		assertEquals(111, line.getMinimumDistanceTo(north), 1);
		assertTrue(line.isWithinDistanceTo(north, 150));
		assertFalse(line.isWithinDistanceTo(north, 100));
		// Only vertices count: half-way along the line is ~490 m from either end.
		assertFalse(line.isWithinDistanceTo(new LatLng(-27.5, 153.005), 400));

		// A centre-only incident is buffered into a box of +-0.0023 lat, +-0.0026 lng.
		Incident point = incident("centre_x", 153.0, "centre_y", -27.5);
		// -27.5 minus 0.0023 and 153.0 plus 0.0026 give these two corners.
		assertEquals(-27.5023, point.getBounds().southwest.latitude, 1e-6);
		assertEquals(153.0026, point.getBounds().northeast.longitude, 1e-6);
		// -27.4968 is 0.0009 degrees, about 100 m, north of the box's top edge at -27.4977, so 150
		// m passes and 50 m fails.
		assertTrue(point.isBoundsWithinDistanceTo(new LatLng(-27.4968, 153.0), 150));
		assertFalse(point.isBoundsWithinDistanceTo(new LatLng(-27.4968, 153.0), 50));
		// The longitude margin grows by 1/cos(latitude): 300 m is ~0.0030 degrees here.
		assertTrue(point.isBoundsWithinDistanceTo(new LatLng(-27.5, 153.0052), 300));
		// 153.0060 is 0.0034 degrees past the east edge at 153.0026, beyond the roughly 0.0030
		// that 300 m allows; 153.0052 is only 0.0026 past and passes.
		assertFalse(point.isBoundsWithinDistanceTo(new LatLng(-27.5, 153.0060), 300));
		// 153.001 is about 99 m east of the centre, inside 150 m.
		assertTrue(point.isWithinDistanceTo(new LatLng(-27.5, 153.001), 150));

		Incident nowhere = incident();
		// With neither a centre nor a geometry there are no bounds, the distance is
		// Float.MAX_VALUE, and no radius counts as near.
		assertNull(nowhere.getBounds());
		assertEquals(Float.MAX_VALUE, nowhere.getMinimumDistanceTo(north), 0);
		assertFalse(nowhere.isWithinDistanceTo(north, 1e9));
	}
}
