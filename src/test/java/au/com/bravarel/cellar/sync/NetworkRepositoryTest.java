package au.com.bravarel.cellar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.data.sqlite.Schema;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.MutableBottle;

import host.ReplacementServer;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkRepositoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void syncDownloadsChannelAndUploadsLocalChanges() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		server.put("incidents", (Map<?, ?>) JSONValue.parse("{\"docid\":\"Incident|1\",\"type\":\"Incident\",\"name\":\"Crash\","
				+ "\"incident_type\":\"c\",\"centre_x\":153.02,\"centre_y\":-27.47}"));
		SQLiteDataSource store = new SQLiteDataSource(RuntimeEnvironment.getApplication(), "sync.sqlite",
				new Schema(1, new FileInputStream("src/main/assets/schema.xml")));
		MutableBottle place = new MutableBottle("Place");
		place.setName("Home");
		place.put("latitude", -27.5);
		place.put("longitude", 153.0);
		store.put(place);

		NetworkRepository repository = new NetworkRepository(RuntimeEnvironment.getApplication(), Uri.parse(ReplacementServer.BASE_URL));
		assertTrue(repository.sync(Arrays.asList("incidents", "user_content"), null, store));

		Bottle incident = store.get("Incident|1");
		assertEquals("Crash", incident.getName());
		assertEquals("c", incident.getString("incident_type"));
		List<Map<?, ?>> uploaded = (List<Map<?, ?>>) server.read("channels/user_content.json");
		assertEquals(1, uploaded.size());
		assertEquals(place.getId(), uploaded.get(0).get("docid"));
		assertEquals("Home", uploaded.get(0).get("name"));
		store.close();
	}
}
