/*
 * Checks how CITS incidents choose an alert level for a driver's fix. This covers the distance
 * rings and the speed, heading, accuracy, staleness and approach-path gates for each incident
 * kind, plus overrides read from a Firebase database node. It also covers CitsAlertHelper
 * choosing, repeating and cooling down alerts across calls. Every incident sits at -27.5, 153.0
 * facing north with its approach path running south. Every driver is a fresh, accurate fix heading
 * north along 153.0, so distance follows from latitude (0.001 degrees is about 111 m).
 */
package au.gov.priravex.tmr.traffic.data.incidents;

import static au.gov.priravex.tmr.traffic.data.incidents.CitsAlert.*;
import static au.gov.priravex.tmr.traffic.data.incidents.IncidentHelper.getTriggerLevel;
import static au.gov.priravex.tmr.traffic.model.cellar.IncidentRulesTest.incident;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.util.Pair;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CitsTriggerRulesTest {
	// Stored from the incident outwards, the order the course check reads it in.
	private static final String APPROACH = "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":"
			+ "[[153.0,-27.5],[153.0,-27.5003],[153.0,-27.502],[153.0,-27.5035],[153.0,-27.505],[153.0,-27.506],[153.0,-27.52]]}}";

	static {
		// Codes of these enums are registered when each is first used.
		Incident.Type.values();
		Incident.IncidentSafetyUsageType.values();
		Incident.IncidentApproachType.values();
		Incident.RoadSpeedCategory.values();
	}

	/** A north-facing CITS point at -27.5, 153.0 with its approach path to the south. */
	private static Incident cits(String id, String type, Object... more) {
		// Field names and values alternate, and the extra pairs are appended after the defaults;
		// the farAway roadworks below relies on a later centre_y replacing the default.
		List<Object> fields = new ArrayList<>(Arrays.asList("docid", "Incident|" + id, "incident_type", type, "centre_x", 153.0,
				"centre_y", -27.5, "heading", 0L, "approach_path", APPROACH));
		fields.addAll(Arrays.asList(more));
		return incident(fields.toArray());
	}

	/** A good, fresh GPS fix heading north along longitude 153.0. */
	private static Location driver(double lat, float kmh) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(153.0);
		location.setTime(System.currentTimeMillis());
		location.setAccuracy(5);
		// Location speed is in m/s, so km/h is divided by 3.6; 72 km/h becomes 20 m/s.
		location.setSpeed(kmh / 3.6f);
		location.setSpeedAccuracyMetersPerSecond(1);
		location.setBearing(0);
		return location;
	}

	@Test
	public void trafficQueueAlertsOnlyPastEveryGateAndThenByDistanceRing() {
		Incident queue = cits("queue", "TMRboq");
		// -27.505 is 0.005 degrees south of the incident, about 555 m, and 72 km/h is above the 60
		// km/h queue threshold.
		assertEquals(Congestion1, getTriggerLevel(queue, driver(-27.505, 72)));  // 555 m
		// 0.002 degrees is about 222 m, inside the nearer ring.
		assertEquals(Congestion2, getTriggerLevel(queue, driver(-27.502, 72)));  // 222 m
		assertEquals(None, getTriggerLevel(queue, driver(-27.5003, 72)));        // inside the 50 m minimum
		assertEquals(None, getTriggerLevel(queue, driver(-27.52, 72)));          // 2.2 km

		assertEquals(None, getTriggerLevel(queue, driver(-27.505, 55)));         // not above 60 km/h
		Location wrongWay = driver(-27.505, 72);
		wrongWay.setBearing(180);
		// Bearing 180 heads south, away from the incident, so the course check rejects it.
		assertEquals(None, getTriggerLevel(queue, wrongWay));
		Location vague = driver(-27.505, 72);
		vague.setAccuracy(15);
		// A 15 m accuracy is rejected, while the 5 m set by driver passes.
		assertEquals(None, getTriggerLevel(queue, vague));
		Location stale = driver(-27.505, 72);
		stale.setTime(System.currentTimeMillis() - 60000);
		// A fix 60 s old is past the 30000 ms stale threshold asserted in the config test.
		assertEquals(None, getTriggerLevel(queue, stale));
		Location offPath = driver(-27.505, 72);
		offPath.setLongitude(153.001); // ~100 m beside the approach path
		assertEquals(None, getTriggerLevel(queue, offPath));
		// A TMRte incident with the same position and the same driver yields None.
		assertEquals(None, getTriggerLevel(cits("town", "TMRte"), driver(-27.505, 72)));
	}

	@Test
	public void eventsSpeedZonesAndApproachTypesUseTheirOwnRules() {
		Location south = driver(-27.51, 20);
		south.setBearing(180); // events ignore heading and speed
		// Bearing 180 and 20 km/h would fail the queue gates, yet the crash still alerts at 0.01
		// degrees, about 1.1 km.
		assertEquals(Crash, getTriggerLevel(cits("crash", "TMRc"), south));        // 1.1 km, crash ring 2000 m
		assertEquals(None, getTriggerLevel(cits("hazard", "TMRh"), south));        // hazard ring 1000 m

		// A variable-category roadworks zone posted at 40 km/h; its levels depend on distance and
		// on how far the speed is over the posted limit.
		Incident works = cits("works", "TMRvsl", "category", "variable", "safety_usage", "roadworks", "speed_value", 40);
		// About 222 m away at 90 km/h gives the outer level; about 111 m on the next line gives
		// the second.
		assertEquals(Roadworks1, getTriggerLevel(works, driver(-27.502, 90)));
		assertEquals(Roadworks2, getTriggerLevel(works, driver(-27.501, 90)));
		// -27.5003 is about 33 m away, and 45 km/h is more than 2 over the 40 limit.
		assertEquals(Roadworks3, getTriggerLevel(works, driver(-27.5003, 45))); // inside 50 m and over 40 + 2
		// 55 km/h is 15 over 40, short of the 20 margin.
		assertEquals(None, getTriggerLevel(works, driver(-27.501, 55)));       // not over 40 + 20
		Incident school = cits("school", "TMRvsl", "category", "variable", "safety_usage", "education", "speed_value", 40);
		assertEquals(SchoolZone1, getTriggerLevel(school, driver(-27.501, 90)));
		assertEquals(SchoolZone2, getTriggerLevel(school, driver(-27.5003, 45)));
		// The same roadworks fields under the static category give no alert.
		assertEquals(None, getTriggerLevel(cits("fixed", "TMRvsl", "category", "static", "safety_usage", "roadworks", "speed_value", 40), driver(-27.501, 90)));

		assertEquals(IntersectionApproach1, getTriggerLevel(cits("lights", "TMRawl"), driver(-27.502, 72)));
		assertEquals(IntersectionApproach1, getTriggerLevel(cits("lights", "TMRawl", "category", "static"), driver(-27.502, 72))); // no approach type
		assertEquals(None, getTriggerLevel(cits("narrow", "TMRawl", "category", "static", "approach_type", "narrowRoad"), driver(-27.502, 72)));
		// 80 km/h is below 100 - 15 = 85, so the overtaking-lane alert fires; 90 km/h on the next
		// line does not.
		assertEquals(OvertakingLane2, getTriggerLevel(cits("overtake", "TMRol"), driver(-27.505, 80)));  // below 100 - 15
		assertEquals(None, getTriggerLevel(cits("overtake", "TMRol"), driver(-27.505, 90)));
	}

	@Test
	public void remoteConfigOverridesDefaultsInTheirOwnUnits() {
		// Defaults before any override, restored in the finally block of this test.
		assertEquals(250f, IncidentConstants.alertDistanceThresholdMetresForAlert(CurveWarning1), 0);
		assertEquals(60f, IncidentConstants.alertSpeedThresholdForIncident(Incident.Type.CitsTrafficQueue), 0);
		// The stale threshold is in milliseconds and the rest-area driving time in seconds (7200 s
		// is 2 hours).
		assertEquals(30000f, IncidentConstants.getAlertStaleLocationThreshold(), 0);
		assertEquals(7200f, IncidentConstants.getRestAreaDrivingTime(), 0);

		Map<String, Object> remote = new HashMap<>();
		remote.put("alertStaleLocationThreshold", 45L);   // seconds
		remote.put("restAreaDrivingTime", 90L);           // minutes
		remote.put("alertCourseThreshold", 25L);
		remote.put("roadworksAlertTime", 5L);             // minutes
		remote.put("approachPathChecks", false);
		remote.put("distanceThresholds", Collections.singletonMap("curveWarning1", 300L));
		Map<String, Object> speeds = new HashMap<>();
		speeds.put("trafficQueue", 70L);
		speeds.put("overtakingLane", 50L); // not a remote-configurable speed
		remote.put("speedThresholds", speeds);
		// The override is written under the CITS_CONFIG child of the reference the constants read
		// from.
		DatabaseReference node = IncidentConstants.getFirebaseReference().child(IncidentConstants.CITS_CONFIG);
		node.setValue(remote);
		// The listener is started after the value is written; draining the main looper delivers
		// the value before the asserts.
		IncidentConstants.startFirebaseListener(false);
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// Remote values are converted: 45 s × 1000 = 45000 ms, 90 min × 60 = 5400 s, 5 min ×
			// 60 = 300 s; the course threshold of 25 is taken as is.
			assertEquals(45000f, IncidentConstants.getAlertStaleLocationThreshold(), 0);
			assertEquals(5400f, IncidentConstants.getRestAreaDrivingTime(), 0);
			assertEquals(25f, IncidentConstants.getAlertCourseThreshold(), 0);
			assertEquals(300f, IncidentConstants.getRoadworkAlertTime(), 0);
			assertFalse(IncidentConstants.approachPathChecks());
			assertEquals(300f, IncidentConstants.alertDistanceThresholdMetresForAlert(CurveWarning1), 0);
			assertEquals(70f, IncidentConstants.alertSpeedThresholdForIncident(Incident.Type.CitsTrafficQueue), 0);
			// The overtakingLane entry is ignored, so its threshold stays 100.
			assertEquals(100f, IncidentConstants.alertSpeedThresholdForIncident(Incident.Type.CitsOvertakingLane), 0);
			// With approach path checks off, a driver beside the path is alerted.
			Location offPath = driver(-27.505, 80);
			offPath.setLongitude(153.001);
			// The same off-path driver that got None in the first test now gets Congestion1 at 80
			// km/h.
			assertEquals(Congestion1, getTriggerLevel(cits("queue", "TMRboq"), offPath));
		} finally {
			// The constants are static and outlive this test, so the node is cleared and each
			// changed value is also set back to its default explicitly.
			node.setValue(null);
			shadowOf(Looper.getMainLooper()).idle();
			IncidentConstants.setAlertStaleLocationThreshold(30000);
			IncidentConstants.setRestAreaDrivingTime(7200);
			IncidentConstants.setAlertCourseThreshold(20);
			IncidentConstants.setRoadworkAlertTime(180);
			IncidentConstants.approachPathChecks = true;
			IncidentConstants.getDistanceThresholds().put("curveWarning1", 250f);
			IncidentConstants.getSpeedThresholds().put("trafficQueue", 60f);
		}
	}

	@Test
	public void helperAlertsByPriorityOncePerLevelWithARoadworksCooldown() {
		Application app = RuntimeEnvironment.getApplication();
		// Each helper keeps its own record of the alerts already raised, which the final assertion
		// depends on.
		CitsAlertHelper helper = new CitsAlertHelper();
		List<Incident> both = Arrays.asList(cits("a-crash", "TMRc"), cits("z-queue", "TMRboq"));
		Pair<Incident, CitsAlert> alert = helper.handleCitsIncident(app, both, driver(-27.505, 72), null);
		// Both incidents are in range; the queue is picked first even though a-crash sorts first
		// by id.
		assertEquals("Incident|z-queue", alert.first.getId());  // CITS priority before id order
		assertEquals(Congestion1, alert.second);
		// The same fix again: the queue's Congestion1 has already been raised, so the crash alert
		// comes next.
		assertEquals(Crash, helper.handleCitsIncident(app, both, driver(-27.505, 72), null).second);
		// With both incidents already alerted at these levels, a third call returns null.
		assertNull(helper.handleCitsIncident(app, both, driver(-27.505, 72), null));
		// Moving to about 222 m gives the queue a new level, which is alerted.
		assertEquals(Congestion2, helper.handleCitsIncident(app, both, driver(-27.502, 72), null).second);

		Object[] roadworks = {"category", "variable", "safety_usage", "roadworks", "speed_value", 40};
		List<Incident> first = Collections.singletonList(cits("works-1", "TMRvsl", roadworks));
		List<Incident> nextDoor = Collections.singletonList(cits("works-2", "TMRvsl", roadworks));
		// The appended centre_y of -27.48 moves this works 0.02 degrees (about 2.2 km) north of
		// the others.
		Incident farAway = cits("works-3", "TMRvsl", "category", "variable", "safety_usage", "roadworks", "speed_value", 40, "centre_y", -27.48);
		assertEquals(Roadworks1, helper.handleCitsIncident(app, first, driver(-27.502, 90), null).second);
		// A different roadworks id at the same spot is held back by the cooldown.
		assertNull(helper.handleCitsIncident(app, nextDoor, driver(-27.502, 90), null));  // within 1000 m and 3 min
		assertEquals(Roadworks2, helper.handleCitsIncident(app, first, driver(-27.501, 90), null).second); // same works, new level
		// This works is about 2.2 km from works-1, beyond the 1000 m cooldown range; the driver at
		// -27.482 is about 222 m short of it.
		assertEquals(Roadworks1, helper.handleCitsIncident(app, Collections.singletonList(farAway), driver(-27.482, 90), null).second);

		// A new helper (a new drive screen) alerts its first roadworks straight away.
		assertEquals(Roadworks1, new CitsAlertHelper().handleCitsIncident(app, nextDoor, driver(-27.502, 90), null).second);
	}
}
