/*
 * Pins how typed route text becomes a RouteLocation and how its display name is chosen;
 * Robolectric supplies the application the name lookup needs.
 */
package au.gov.priravex.tmr.traffic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteLocationRulesTest {

	@Test
	public void typedTextBecomesACoordinateOnlyWhenItIsTwoNumbers() {
		// Exactly two comma-separated numbers give a coordinate with no address; the later checks
		// show that three numbers, or just one, stay as address text.
		RouteLocation point = RouteLocation.parse("-27.47, 153.02");
		assertEquals(new LatLng(-27.47, 153.02), point.getLocation());
		assertNull(point.address);

		RouteLocation street = RouteLocation.parse("12 Main St, Brisbane");
		assertFalse(street.hasLocation());
		assertEquals("12 Main St, Brisbane", street.address);
		assertEquals("1,2,3", RouteLocation.parse("1,2,3").address);
		assertEquals("-27.47", RouteLocation.parse("-27.47").address);
	}

	@Test
	public void displayNamePrefersMyLocationThenAddressUpToItsCommaThenCoordinates() {
		Application app = RuntimeEnvironment.getApplication();
		// The true flag marks the user's own location, and that label wins over the coordinates.
		assertEquals("My location", new RouteLocation(new LatLng(-27.47, 153.02), true).getDisplayName(app));
		assertEquals("12 Main St", RouteLocation.parse("12 Main St, Brisbane").getDisplayName(app));
		// When the text before the first comma is empty, the whole address is expected as the name
		// instead of an empty string.
		assertEquals(",Brisbane", RouteLocation.parse(",Brisbane").getDisplayName(app));
		// With no address, each coordinate is shown to five decimals.
		assertEquals("-27.47000, 153.02000", RouteLocation.parse("-27.47,153.02").getDisplayName(app));
		assertEquals("Depot", new RouteLocation("Depot", new LatLng(-27.47, 153.02), false).getDisplayName(app));
	}
}
