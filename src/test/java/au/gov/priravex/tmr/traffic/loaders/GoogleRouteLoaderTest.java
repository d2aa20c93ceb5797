/*
 * Runs GoogleRouteLoader against a ReplacementServer started in a temporary folder, collecting
 * every route its observable emits into one list. One test checks that a driving route keeps only
 * the incident that lies along it. The other checks that a directions error status reaches the
 * subscriber as the cause of the exception.
 */
package au.gov.priravex.tmr.traffic.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.google.ApiException;
import au.gov.priravex.tmr.traffic.model.google.DisplayGoogleRoute;

import com.google.android.gms.maps.model.LatLng;

import host.ReplacementServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleRouteLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds an Incident document with centre_x as the longitude and centre_y as the latitude; "c"
	 * is the incident type used throughout.
	 */
	private static Map<String, Object> incident(String id, double lat, double lng) {
		Map<String, Object> doc = new HashMap<>();
		doc.put("docid", "Incident|" + id);
		doc.put("type", "Incident");
		doc.put("incident_type", "c");
		doc.put("centre_x", lng);
		doc.put("centre_y", lat);
		return doc;
	}

	@Test
	public void routeSearchFindsRouteWithIncidentsAlongIt() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		// The first incident sits exactly midway between the origin (-27.47, 153.02) and the
		// destination (-27.50, 153.05). The second lies north-east of both ends.
		server.put("incidents", incident("on-route", -27.485, 153.035));
		server.put("incidents", incident("elsewhere", -27.40, 153.10));
		Application app = RuntimeEnvironment.getApplication();

		GoogleRouteLoader loader = new GoogleRouteLoader(new RouteLocation(new LatLng(-27.47, 153.02)), new RouteLocation(new LatLng(-27.50, 153.05)),
				Collections.singleton(TransportMode.Driving), new ArrayList<>());
		// toList().toBlocking().single() waits for the observable to complete and returns every
		// emitted route as one list. A single mode yields a single route.
		List<DisplayGoogleRoute> routes = loader.loadRoutesAsObservables(app).toList().toBlocking().single();

		assertEquals(1, routes.size());
		assertEquals(TransportMode.Driving, routes.get(0).getMode());
		assertEquals(1, routes.get(0).incidents.size());
		assertEquals("Incident|on-route", routes.get(0).incidents.get(0).getId());
	}

	@Test
	public void directionsErrorStatusReachesSubscriber() throws Exception {
		ReplacementServer.start(folder.newFolder("server"));
		// An origin given as text rather than coordinates, which is expected to come back with a
		// NOT_FOUND status.
		GoogleRouteLoader loader = new GoogleRouteLoader(new RouteLocation("No such place anywhere"), new RouteLocation(new LatLng(-27.50, 153.05)),
				Collections.singleton(TransportMode.Driving), new ArrayList<>());
		try {
			loader.loadRoutesAsObservables(RuntimeEnvironment.getApplication()).toList().toBlocking().single();
			fail("expected the directions error");
		} catch (RuntimeException e) {
			// The blocking call rethrows the error wrapped in a RuntimeException. The ApiException
			// inside it carries the status at the start of its message.
			assertTrue(e.getCause() instanceof ApiException);
			assertTrue(e.getCause().getMessage().startsWith("NOT_FOUND"));
		}
	}
}
