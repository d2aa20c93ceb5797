/*
 * Writes a two-feature camera feed into a temporary folder served by ReplacementServer, reads it
 * back through CameraClient and converts the features with Camera.fromFeature. The first feature
 * has every property, and its Camera fields and image are checked. The second lacks a locality,
 * and converting it has to throw a JSONException.
 */
package au.gov.priravex.tmr.traffic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import au.gov.priravex.tmr.traffic.model.Camera;

import com.cocoahero.android.geojson.FeatureCollection;

import host.ReplacementServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraClientTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both features share one point; GeoJSON lists longitude before latitude, which is why the
	 * latitude read back is -27.47.
	 */
	private static String feature(String properties) {
		return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[153.02,-27.47]},\"properties\":{" + properties + "}}";
	}

	@Test
	public void feedGivesCamerasAndFeatureMissingPropertyIsRejected() throws Exception {
		File dir = folder.newFolder("server");
		String feed = "{\"type\":\"FeatureCollection\",\"features\":["
				+ feature("\"id\":\"7\",\"description\":\"Story Bridge\",\"locality\":\"Kangaroo Point\",\"direction\":\"North East\"") + ","
				+ feature("\"id\":\"8\",\"description\":\"No suburb\",\"direction\":\"South\"") + "]}";
		Files.write(new File(dir, "cameras.json").toPath(), feed.getBytes(StandardCharsets.UTF_8));
		// The server has to be serving the folder before CameraClient makes its requests.
		ReplacementServer.start(dir);

		// toBlocking().single() waits for the feed and fails unless exactly one collection is
		// emitted.
		FeatureCollection cameras = new CameraClient().getCameras().toBlocking().single();
		assertEquals(2, cameras.getFeatures().size());

		Camera camera = Camera.fromFeature(cameras.getFeatures().get(0));
		// The feed's id "7" comes back with a CAMERA: prefix.
		assertEquals("CAMERA:7", camera.id);
		assertEquals("Story Bridge", camera.name);
		assertEquals("Kangaroo Point", camera.suburb);
		assertEquals(Camera.Direction.NorthEast, camera.direction);
		assertEquals(-27.47, camera.coordinates.latitude, 1e-9);
		// The image is fetched from the camera's imageUrl through the same server.
		assertNotNull(new CameraClient().getCameraImage(camera.imageUrl).toBlocking().single());

		try {
			Camera.fromFeature(cameras.getFeatures().get(1));
			fail("a camera without a locality must be rejected");
		} catch (JSONException expected) {
			// the feed readers log and skip it
		}
	}
}
