package au.com.bravarel.cellar.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.util.MD5;

import host.ReplacementServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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
	public void getFileDownloadsTheImageData() throws Exception {
		ReplacementServer server = ReplacementServer.start(folder.newFolder("server"));
		byte[] data = "icon bytes".getBytes(StandardCharsets.UTF_8);
		File blob = new File(server.dataDir(), "files/roadworks.png");
		blob.getParentFile().mkdirs();
		Files.write(blob.toPath(), data);
		Map<Object, Object> document = new HashMap<Object, Object>();
		document.put("docid", "MapIcon|roadworks");
		document.put("type", "MapIcon");
		document.put("name", "Roadworks");
		document.put("filename", "roadworks.png");
		document.put("mimetype", "image/png");
		document.put("length", (long) data.length);
		document.put("md5", MD5.digest(blob));
		server.put("major_projects", document);

		FileBottleManager files = new FileBottleManager(RuntimeEnvironment.getApplication(),
				new CellarDownloader(RuntimeEnvironment.getApplication(), Uri.parse(ReplacementServer.BASE_URL)), folder.newFolder("store"));
		File local = files.getFile(new Image(document));

		assertNotNull(local);
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		files.close();
	}
}
