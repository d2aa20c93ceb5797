/*
 * Pins which incidents each map layer's predicate lets through, and how settings in the default
 * shared preferences switch layers and kinds on or off. Each check builds a new predicate, so a
 * setting written earlier in the same test applies to every later check.
 */
package au.gov.priravex.tmr.traffic.model.map;

import static au.gov.priravex.tmr.traffic.model.cellar.IncidentRulesTest.NOW;
import static au.gov.priravex.tmr.traffic.model.cellar.IncidentRulesTest.incident;
import static au.gov.priravex.tmr.traffic.model.map.GroupingCollectionPredicateFactory.FILTER_TYPE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.GroupingCollectionPredicateFactory.FILTER_TYPE;

import com.google.common.base.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupingCollectionPredicateFactoryTest {
	/**
	 * The Robolectric application, used both to build predicates and to reach the default shared
	 * preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private boolean shows(FILTER_TYPE layer, Incident incident) {
		// Built fresh on each call, so a value written by set is seen whether the predicate reads
		// it when built or when applied.
		Predicate<Incident> predicate = GroupingCollectionPredicateFactory.buildPredicate(layer, app);
		return predicate.apply(incident);
	}

	private void set(String key, boolean value) {
		// commit writes synchronously, so the next predicate built sees the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	@Test
	public void incidentsCongestionAndCameraLayersSplitByType() {
		// TMRh and TMRf belong to the incidents layer; a closure-impact TMRc and a TMRr do not.
		assertTrue(shows(FILTER_INCIDENTS, incident("incident_type", "TMRh")));
		assertTrue(shows(FILTER_INCIDENTS, incident("incident_type", "TMRf")));
		assertFalse(shows(FILTER_INCIDENTS, incident("incident_type", "TMRc", "impact_type", "Closures")));
		assertFalse(shows(FILTER_INCIDENTS, incident("incident_type", "TMRr")));
		// The congestion layer takes TMRcg only, and hides it once show_congestion is off.
		assertTrue(shows(FILTER_CONGESTION, incident("incident_type", "TMRcg")));
		assertFalse(shows(FILTER_CONGESTION, incident("incident_type", "TMRc")));
		set("show_congestion", false);
		assertFalse(shows(FILTER_CONGESTION, incident("incident_type", "TMRcg")));
		// Cameras are picked by the document type, which here overrides the builder's default
		// type.
		assertTrue(shows(FILTER_CAMERAS, incident("type", "Camera")));
		assertFalse(shows(FILTER_CAMERAS, incident("incident_type", "TMRc")));

		// fromString matches the enum name exactly; a different case gives null rather than
		// throwing.
		assertEquals(FILTER_EVENTS, GroupingCollectionPredicateFactory.fromString("FILTER_EVENTS"));
		assertNull(GroupingCollectionPredicateFactory.fromString("filter_events"));
	}

	@Test
	public void closuresAndEventsFollowActivityAndTheFutureAndReopenedSettings() {
		// These three are built once and checked both before and after the settings change below.
		Incident futureClosure = incident("incident_type", "TMRc", "impact_type", "Closures", "start_timestamp", NOW + 3600);
		Incident reopened = incident("incident_type", "TMRc", "impact_type", "Road restricted", "incident_active", true, "incident_status", "Reopened");
		Incident futureWorks = incident("incident_type", "TMRr", "start_timestamp", NOW + 3600);
		// The closures layer needs both the Closures impact and the active flag; future closures
		// and reopened roads stay hidden while their settings are off.
		assertTrue(shows(FILTER_CLOSURES, incident("incident_type", "TMRh", "impact_type", "Closures", "incident_active", true)));
		assertFalse(shows(FILTER_CLOSURES, incident("incident_type", "TMRh", "impact_type", "Closures")));
		assertFalse(shows(FILTER_CLOSURES, incident("incident_type", "TMRh", "incident_active", true)));
		assertFalse(shows(FILTER_CLOSURES, futureClosure));
		assertFalse(shows(FILTER_CLOSURES, reopened));
		assertFalse(shows(FILTER_EVENTS, futureWorks));

		// The events layer takes active TMRr and TMRrww, but not a TMRse with a closure impact,
		// nor a TMRc.
		assertTrue(shows(FILTER_EVENTS, incident("incident_type", "TMRr", "incident_active", true)));
		assertTrue(shows(FILTER_EVENTS, incident("incident_type", "TMRrww", "incident_active", true)));
		assertFalse(shows(FILTER_EVENTS, incident("incident_type", "TMRse", "incident_active", true, "impact_type", "Closures")));
		assertFalse(shows(FILTER_EVENTS, incident("incident_type", "TMRc", "incident_active", true)));

		set("show_future_events", true);
		set("show_reopened_roads", true);
		// With show_future_events and show_reopened_roads on, the same three incidents now show.
		assertTrue(shows(FILTER_CLOSURES, futureClosure));
		assertTrue(shows(FILTER_CLOSURES, reopened));
		assertTrue(shows(FILTER_EVENTS, futureWorks));
	}

	@Test
	public void freightLayerUsesPerKindSettingsAndTheRouteCodeMap() {
		// TBD and brg show in the freight layer by default; TMRc does not, even when active.
		assertTrue(shows(FILTER_FREIGHT, incident("incident_type", "TBD")));
		assertTrue(shows(FILTER_FREIGHT, incident("incident_type", "brg")));
		assertFalse(shows(FILTER_FREIGHT, incident("incident_type", "TMRc", "incident_active", true)));
		set("show_loading_zones", false);
		// Loading zones follow show_loading_zones.
		assertFalse(shows(FILTER_FREIGHT, incident("incident_type", "lz")));

		// B23 defaults on, RT1 and QUAD default off; any one enabled code shows the entry point.
		assertTrue(shows(FILTER_FREIGHT, incident("incident_type", "rep", "route_impact", "B23")));
		// Both listed codes default off, so this entry stays hidden until
		// settings_show_restrictions_quadaxle_semitrailers is turned on.
		Incident heavy = incident("incident_type", "rep", "route_impact", "RT1, QUAD");
		assertFalse(shows(FILTER_FREIGHT, heavy));
		set("settings_show_restrictions_quadaxle_semitrailers", true);
		assertTrue(shows(FILTER_FREIGHT, heavy));
		set("settings_show_restrictions_23metre_bdoubles_only", false);
		// With the B23 setting off and RT2 not enabled, no code in this entry is on.
		assertFalse(shows(FILTER_FREIGHT, incident("incident_type", "rep", "route_impact", "B23, RT2")));
		// a code outside the map is passed over
		assertTrue(shows(FILTER_FREIGHT, incident("incident_type", "rep", "route_impact", "XYZ, QUAD")));
	}
}
