/*
 * Checks how Directions and Geocode replies, parsed with the app's shared Gson, become routes and
 * locations, and how error statuses surface as ApiException. The helpers build the reply JSON by
 * string concatenation, so their arguments go in unescaped apart from the backslashes of the
 * encoded polyline.
 */
package au.gov.priravex.tmr.traffic.model.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.MutableRoute;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleResponseParsingTest {

	/**
	 * Builds one step; a non-null line is inserted raw as the transit line object. Every step is
	 * 1000 m and 60 s, with HTML bold tags in its instruction.
	 */
	private static String step(String mode, String km, String line) {
		return "{\"travel_mode\":\"" + mode + "\",\"html_instructions\":\"Go <b>north</b>\",\"distance\":{\"value\":1000,\"text\":\"" + km
				+ "\"},\"duration\":{\"value\":60,\"text\":\"1 min\"}" + (line == null ? "" : ",\"transit_details\":{\"line\":" + line + "}") + "}";
	}

	/**
	 * Builds one route with a single leg; seconds sets the leg duration, and the polyline's
	 * backslashes are doubled so the JSON string decodes back to the encoded text.
	 */
	private static String route(int seconds, String points, String... steps) {
		return "{\"summary\":\"\",\"overview_polyline\":{\"points\":\"" + points.replace("\\", "\\\\") + "\"},\"legs\":[{\"distance\":{\"value\":2000,\"text\":\"2 km\"},"
				+ "\"duration\":{\"value\":" + seconds + ",\"text\":\"x\"},\"start_address\":\"1 A St, Brisbane\",\"end_address\":\"2 B St, Brisbane\","
				+ "\"start_location\":{\"lat\":-27.5,\"lng\":153.0},\"end_location\":{\"lat\":-27.4,\"lng\":153.1},\"steps\":[" + String.join(",", steps) + "]}]}";
	}

	private static DirectionsResponse parse(String json) {
		// A Directions reply is handed over as raw text, unlike the Geocode replies below, which
		// go straight through Gson.
		return new DirectionsResponse(MoveCellar.GSON, json);
	}

	/**
	 * Passes only when check throws an ApiException with exactly this message; fail throws
	 * AssertionError, an Error rather than an Exception, so a missing throw is not swallowed by
	 * the catch.
	 */
	private static void assertRejected(String message, Runnable check) {
		try {
			check.run();
			fail("expected ApiException " + message);
		} catch (Exception e) {
			assertTrue(e instanceof ApiException);
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void directionsRoutesParseIntoModeTransitLinesInstructionsAndAStoredRoute() {
		List<LatLng> path = Arrays.asList(new LatLng(-27.5, 153.0), new LatLng(-27.45, 153.05), new LatLng(-27.4, 153.1));
		String bus = "{\"short_name\":\"66\",\"name\":\"Route 66\",\"agencies\":[{\"name\":\"Translink\"}],\"vehicle\":{\"name\":\"Bus\"}}";
		// The first route has two transit steps, a walking step and a three-point path; the second
		// has FLYING and DRIVING steps and a one-point path. The status is lower-case ok, which
		// checkStatus is expected to accept.
		DirectionsResponse response = parse("{\"status\":\"ok\",\"routes\":["
				+ route(900, PolyUtil.encode(path), step("TRANSIT", "5.1 km", bus), step("TRANSIT", "2 km", "{\"name\":\"Ferny Grove line\"}"), step("WALKING", "300 m", null)) + ","
				+ route(300, PolyUtil.encode(path.subList(0, 1)), step("FLYING", "1 km", null), step("DRIVING", "1 km", null)) + "]}");
		response.checkStatus();
		assertEquals(2, response.size());

		List<GoogleRoute> routes = new ArrayList<>(response);
		// After sorting, the 300 s route is expected first and the 900 s route second.
		Collections.sort(routes);
		GoogleRoute transit = routes.get(1);
		GoogleRoute drive = routes.get(0);
		assertEquals(TransportMode.Transit, transit.getMode());
		// The unknown FLYING step still leaves the second route as Driving.
		assertEquals(TransportMode.Driving, drive.getMode());
		assertTrue(transit.toString().startsWith("Public Transport:"));
		// Each transit step gives agency:vehicle:short name, falling back to the line name, and
		// missing parts show as the text null.
		assertEquals(Arrays.asList("Translink:Bus:66", "null:null:Ferny Grove line"), transit.getTransitRoutes());
		assertNull(drive.getTransitRoutes());
		// The summary joins the line names with and; a route without transit steps has none.
		assertEquals("66 and Ferny Grove line", transit.getSummary());
		assertNull(drive.getSummary());
		// data holds the step's distance and duration texts; info holds the instruction with its
		// HTML tags removed.
		assertEquals("5.1 km (1 min)", transit.getInstructions().get(0).data);
		assertEquals("Go north", transit.getInstructions().get(0).info.toString());

		MutableRoute stored = transit.toCellar();
		// The stored route decodes the overview polyline back into the three points, accurate to
		// its five decimals.
		assertEquals(3, stored.getPath().size());
		assertEquals(path.get(2).latitude, stored.getPath().get(2).latitude, 1e-5);
		assertNull(drive.toCellar()); // one point is no route

		// Setting the mode on the response changes what every route reports, even one parsed as
		// driving.
		response.setMode(TransportMode.Walking);
		assertEquals(TransportMode.Walking, drive.getMode());
	}

	@Test
	public void directionsAndGeocodeStatusErrorsThrowApiException() {
		assertRejected("ZERO_RESULTS: nothing", () -> parse("{\"status\":\"ZERO_RESULTS\",\"error_message\":\"nothing\"}").checkStatus());
		// With neither status nor message both parts come out as null.
		assertRejected("null: null", () -> parse("{}").checkStatus());
		// Empty text gives an empty, iterable response rather than a parse error, yet checkStatus
		// still rejects it.
		DirectionsResponse empty = parse("");
		assertEquals(0, empty.size());
		assertFalse(empty.iterator().hasNext());
		assertRejected("null: null", empty::checkStatus);

		GeocodeResponse found = MoveCellar.GSON.fromJson("{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":-27.47,\"lng\":153.02}}},"
				+ "{\"geometry\":{\"location\":{\"lat\":1,\"lng\":2}}}]}", GeocodeResponse.class);
		found.checkStatus();
		assertFalse(found.hasNoResults());
		// Only the first result's location is returned.
		assertEquals(new LatLng(-27.47, 153.02), found.getLocation());

		assertTrue(MoveCellar.GSON.fromJson("{\"status\":\"ZERO_RESULTS\"}", GeocodeResponse.class).hasNoResults());
		GeocodeResponse okButEmpty = MoveCellar.GSON.fromJson("{\"status\":\"OK\",\"results\":[]}", GeocodeResponse.class);
		// OK with an empty results list also counts as no results, and the location is then null.
		assertTrue(okButEmpty.hasNoResults());
		assertNull(okButEmpty.getLocation());
		GeocodeResponse denied = MoveCellar.GSON.fromJson("{\"status\":\"REQUEST_DENIED\",\"error_message\":\"bad key\"}", GeocodeResponse.class);
		assertRejected("REQUEST_DENIED: bad key", denied::checkStatus);
	}
}
