/*
 * Checks the MoveCellar singleton against the app: a location listener receives fixes only while
 * it is registered, and one sync of the user_content channel both uploads a Place put locally and
 * stores the server's routes. The server is a ReplacementServer on a temporary directory. One of
 * its route names ends in a backslash and comes before another document in the same answer.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.model.cellar.Route;

import com.google.android.gms.maps.model.LatLng;

import host.ReplacementServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoveCellarTest {

    @Test
    public void locationFixesReachListenersUntilRemoved() {
        MoveCellar cellar = MoveCellar.getInstance(RuntimeEnvironment.getApplication());
        List<Location> seen = new ArrayList<>();
        // The returned id is what removeLocationListener takes.
        int id = cellar.addLocationListener(seen::add);

        Location first = new Location("test");
        cellar.setUserLocation(first);
        cellar.removeLocationListener(id);
        cellar.setUserLocation(new Location("test"));

        // Only the fix set before removal arrived.
        assertEquals(1, seen.size());
        // Checked with ==, so the listener got the same object that was set.
        assertTrue(seen.get(0) == first);
        // Removing the listener does not clear the stored user location.
        assertNotNull(cellar.getUserLocation());
    }

    @Test
    public void savedPlaceIsUploadedAndServerRoutesComeBack() throws Exception {
        ReplacementServer server = ReplacementServer.start(Files.createTempDirectory("server").toFile());
        // a name that ends in a backslash, before another document in the same answer
        Map<String, Object> folder = new HashMap<>();
        folder.put("docid", "Route|folder");
        folder.put("type", "Route");
        folder.put("route_name", "C:\\");
        server.put("user_content", folder);
        Map<String, Object> route = new HashMap<>();
        route.put("docid", "Route|work");
        route.put("type", "Route");
        route.put("route_name", "Work");
        server.put("user_content", route);

        MoveCellar cellar = MoveCellar.getInstance(RuntimeEnvironment.getApplication());
        // Nothing has been synced yet.
        assertFalse(cellar.isRecentlySynced("user_content"));
        // as PlacesManager.syncPlace does it
        Place place = new Place("1 Main St", "Home", new LatLng(-27.47, 153.02));
        // Putting the Place into the data sink queues it for upload on the next sync.
        cellar.getDataSink().put(place);

        // One call both uploads and downloads, and it returns true.
        assertTrue(cellar.syncOnChannel(null, "user_content"));
        assertTrue(cellar.isRecentlySynced("user_content"));
        // The trailing backslash survives, and the following route is still read.
        assertEquals("C:\\", cellar.getLocal(Route.class, "Route|folder").getName());
        assertEquals("Work", cellar.getLocal(Route.class, "Route|work").getName());
        String uploaded = new String(Files.readAllBytes(new File(server.dataDir(), "channels/user_content.json").toPath()), "UTF-8");
        // The server's channel file now holds the place's id.
        assertTrue(uploaded.contains(place.getId()));
    }
}
