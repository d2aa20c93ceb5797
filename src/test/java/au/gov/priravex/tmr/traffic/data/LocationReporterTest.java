/*
 * Checks, under Robolectric with a simulated clock, that one location fix given to an enabled
 * reporter is stored by the test server as a single finished session holding that fix. The test
 * starts the server in a temporary folder, turns reporting on, feeds a fix stamped 40 s ahead,
 * moves the clock on 80 s, ends reporting and then reads traffic_sessions.json back.
 */
package au.gov.priravex.tmr.traffic.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;
import android.os.SystemClock;

import au.gov.priravex.tmr.traffic.MoveCellar;

import host.ReplacementServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocationReporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sessionRecordsBufferedFixesAndFinishes() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		Application app = RuntimeEnvironment.getApplication();
		LocationReporter reporter = MoveCellar.getInstance(app, LocationReporter.class);
		reporter.setEnabled(app, true);

		// a fix 40 s into the session: past the 30 s buffer, before the first report is due
		Location fix = new Location("gps");
		fix.setLatitude(-27.47);
		fix.setLongitude(153.02);
		// Elapsed realtime is set in nanoseconds, so the millisecond clock plus 40000 ms is
		// multiplied by 1,000,000; a clock of 1000 ms gives 41,000,000,000 ns.
		fix.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + 40000) * 1000000L);
		reporter.reportLocation(fix);
		// Moving the simulated clock 80 s means that, when reporting ends, the fix stamped at 40 s
		// already lies in the past.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(80));
		reporter.endReporting();

		Map<?, ?> sessions = (Map<?, ?>) server.read("traffic_sessions.json");
		// One key in the file means one session was recorded; the value under that key is the
		// session itself.
		assertEquals(1, sessions.size());
		Map<?, ?> session = (Map<?, ?>) sessions.values().iterator().next();
		assertEquals(true, session.get("finished"));
		List<?> data = (List<?>) session.get("data");
		assertEquals(1, data.size());
		// JSON numbers come back as some Number type, so coordinates are compared as doubles
		// within 1e-4.
		assertEquals(-27.47, ((Number) ((Map<?, ?>) data.get(0)).get("lat")).doubleValue(), 1e-4);
		assertEquals(153.02, ((Number) ((Map<?, ?>) data.get(0)).get("lng")).doubleValue(), 1e-4);
	}
}
