/*
 * Tests that a channel sync fetches a map icon's PNG in the background and decodes it to a Bitmap,
 * that it does so even when a short copy already sits at the icon's local path, and that deleting
 * the channel removes each file the sync brought down. Each test starts a ReplacementServer on its
 * own temporary folder and puts 7-by-5 PNGs with matching MapIcon documents into the
 * "major_projects" channel. It then syncs through MoveCellar and polls until the file is ready,
 * because the download finishes off the test thread.
 */
package au.com.bravarel.cellar.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import au.gov.priravex.tmr.traffic.MoveCellar;

import host.ReplacementServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellarDownloaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void syncedMapIconIsDownloadedAndDecoded() throws Exception {
		// decoded at the display's density (mdpi, as the icon's)
		assertEquals(7, syncIcon(false).getWidth());
	}

	@Test
	public void aPartlyDownloadedIconIsFetchedAgain() throws Exception {
		// The decoded width is still the PNG's 7 pixels, so the three-byte file left at the icon's
		// path was fetched again rather than used as the finished download.
		assertEquals(7, syncIcon(true).getWidth());
	}

	@Test
	public void deletingAChannelDeletesEachOfItsFiles() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		putIcon(server, "roadworks");
		putIcon(server, "closure");
		// This waits only for the roadworks icon to decode, so the closure icon may still be
		// downloading when it returns.
		syncIcon(server, false);
		Application app = RuntimeEnvironment.getApplication();
		File closure = new File(app.getFilesDir(), "cellar_files/MapIcon-closure_closure.png");
		// Polls up to 100 times at 50 ms, about 5 s; length() is 0 both while the file is missing
		// and while it is empty, so one check covers both cases.
		for (int i = 0; i < 100 && closure.length() == 0; i++) {
			Thread.sleep(50);
		}
		// Built over the same cellar_files folder that the sync downloaded into.
		FileBottleManager files = new FileBottleManager(app, null, new File(app.getFilesDir(), "cellar_files"));
		// Both icons were put into major_projects, so two files are expected back from the delete.
		assertEquals(2, files.deleteChannel("major_projects").size());
		assertFalse(closure.exists());
	}

	private Bitmap syncIcon(boolean partlyDownloaded) throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		putIcon(server, "roadworks");
		return syncIcon(server, partlyDownloaded);
	}

	/**
	 * Writes the image where the server serves channel files from, under files/<name>.png, and
	 * adds a MapIcon document that points at it by filename and byte length.
	 */
	private static void putIcon(ReplacementServer server, String name) throws Exception {
		File blob = new File(server.dataDir(), "files/" + name + ".png");
		blob.getParentFile().mkdirs();
		// 7 wide by 5 high, so the width the tests assert cannot be mistaken for the height.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", blob);
		Map<Object, Object> icon = new HashMap<Object, Object>();
		// The docid is the key that getImage is later called with; the tests find the local copy
		// at cellar_files/MapIcon-<name>_<name>.png.
		icon.put("docid", "MapIcon|" + name);
		icon.put("type", "MapIcon");
		icon.put("name", name);
		icon.put("filename", name + ".png");
		icon.put("mimetype", "image/png");
		icon.put("length", blob.length());
		// 160 dpi is Android's mdpi density.
		icon.put("src_density", 160L);
		server.put("major_projects", icon);
	}

	private Bitmap syncIcon(ReplacementServer server, boolean partlyDownloaded) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (partlyDownloaded) {
			// The same path the finished download lands on; writing only three bytes leaves it
			// shorter than the length the document declares.
			File partial = new File(app.getFilesDir(), "cellar_files/MapIcon-roadworks_roadworks.png");
			partial.getParentFile().mkdirs();
			Files.write(partial.toPath(), new byte[] {(byte) 0x89, 'P', 'N'});
		}
		MoveCellar cellar = MoveCellar.getInstance(app);
		assertTrue(cellar.syncOnChannel(null, "major_projects"));
		// the sync hands the file to a background download
		Bitmap bitmap = null;
		// getImage returns null until the file has been downloaded and decoded; this allows up to
		// 100 tries at 50 ms each.
		for (int i = 0; i < 100 && bitmap == null; i++) {
			Thread.sleep(50);
			bitmap = cellar.getImage("MapIcon|roadworks", false);
		}
		assertNotNull(bitmap);
		return bitmap;
	}
}
