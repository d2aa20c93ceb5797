/*
 * Checks that push preferences set on the receiver end up in the test server's
 * push_preferences.json, keyed by the device's messaging token. Firebase is initialised with local
 * options and the token is taken from the messaging instance, which PlayServicesHost.Messaging
 * shadows. The preferences are then set and the main looper is drained. After that the test polls
 * the server file, because the entry can land after the looper is idle.
 */
package au.gov.priravex.tmr.traffic.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import au.gov.priravex.tmr.traffic.MoveCellar;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import host.PlayServicesHost;
import host.ReplacementServer;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.Messaging.class)
public class PushReceiverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void preferencesReachTheServerOnceATokenArrives() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		Application app = RuntimeEnvironment.getApplication();
		// This must run before FirebaseMessaging.getInstance(), which looks up the default app.
		FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("local").setProjectId("local").build());
		// getResult() is read at once, so the shadowed token task must already be complete; this
		// token is the key the test looks up later.
		String token = FirebaseMessaging.getInstance().getToken().getResult();

		PushReceiver receiver = MoveCellar.getInstance(app, PushReceiver.class);
		PushReceiver.PushPreferences preferences = new PushReceiver.PushPreferences(true).setGlobalNotifications(false)
				.setCurrentLocation(new com.google.android.gms.maps.model.LatLng(-27.47, 153.02));
		receiver.setPreferences(app, preferences);
		// Runs the main-thread work queued by setPreferences before polling starts.
		shadowOf(Looper.getMainLooper()).idle();

		Map<?, ?> sent = null;
		// Polls at most 100 times, 50 ms apart (about 5 s); if the entry never appears, sent stays
		// null and the first assertion fails with a NullPointerException.
		for (int i = 0; i < 100 && sent == null; i++) {
			Thread.sleep(50);
			Map<?, ?> all = (Map<?, ?>) server.read("push_preferences.json");
			// A null read (no file yet) or a missing token key both leave sent null, so the loop
			// goes on.
			sent = all == null ? null : (Map<?, ?>) all.get(token);
		}
		assertEquals(true, sent.get("receive_notifications"));
		assertEquals(false, sent.get("receive_global_notifications"));
		assertEquals("android", sent.get("device_type"));
		assertEquals("fcm", sent.get("push_provider"));
		// x is the longitude and y the latitude
		assertEquals(153.02, ((Number) sent.get("location_x")).doubleValue(), 1e-9);
		assertEquals(-27.47, ((Number) sent.get("location_y")).doubleValue(), 1e-9);
	}
}
