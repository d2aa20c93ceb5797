/*
 * Loads incidents around one point from a ReplacementServer and checks which ones are kept. Of
 * three seeded incidents, it expects the loader to drop both the distant one and a close one of
 * type "ptb".
 */
package au.gov.priravex.tmr.traffic.loaders;

import static org.junit.Assert.assertEquals;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.android.gms.maps.model.LatLng;

import host.ReplacementServer;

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
public class RPCIncidentLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Map<String, Object> incident(String id, String type, double lat, double lng) {
		Map<String, Object> doc = new HashMap<>();
		doc.put("docid", "Incident|" + id);
		doc.put("type", "Incident");
		doc.put("incident_type", type);
		doc.put("centre_x", lng);
		doc.put("centre_y", lat);
		return doc;
	}

	@Test
	public void nearbyIncidentsLeaveOutFarAndTransitOnes() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		// about 550 m, 5 km and 550 m from the point
		server.put("incidents", incident("near", "c", -27.475, 153.02));
		server.put("incidents", incident("far", "c", -27.425, 153.02));
		server.put("incidents", incident("bus", "ptb", -27.465, 153.02));

		// 1500 lies between the near distances of about 550 m and the far one of 5 km, so distance
		// alone removes only "far". "bus" is as close as "near", so it is dropped for its type.
		RPCIncidentLoader loader = new RPCIncidentLoader(RuntimeEnvironment.getApplication(), RPCIncidentLoader.getArgs(new LatLng(-27.47, 153.02), 1500, false));
		// loadInBackground runs synchronously on the test thread, so the list is complete when the
		// call returns.
		List<Incident> incidents = loader.loadInBackground();

		assertEquals(1, incidents.size());
		assertEquals("Incident|near", incidents.get(0).getId());
	}
}
