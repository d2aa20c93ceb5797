/*
 * Checks that a location-only report sent through ReportClient is answered with isCompleted true,
 * and that the test server stores it once in reports.json with its latitude.
 */
package au.gov.priravex.tmr.traffic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import host.ReplacementServer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportClientTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void quickReportIsAccepted() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));

		// The second argument is null, and toBlocking().single() blocks until the stream emits; it
		// fails unless exactly one response item arrives.
		ReportClient.ResponseBody response = new ReportClient().reportLocation(new LatLng(-16.92, 145.77), null).toBlocking().single();

		assertTrue(new JSONObject(response.string()).getBoolean("isCompleted"));
		List<?> reports = (List<?>) server.read("reports.json");
		// Exactly one stored report shows that the server received the request once.
		assertEquals(1, reports.size());
		Map<?, ?> location = (Map<?, ?>) ((Map<?, ?>) reports.get(0)).get("location");
		assertEquals(-16.92, ((Number) location.get("latitude")).doubleValue(), 1e-9);
	}
}
