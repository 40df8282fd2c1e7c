/*
 * Uses the default HealcheckConfig and one retry each way, not the fast checks the tests use. The
 * input stream stays open until the upload returns, because the JCRFile reads from it.
 * destroyAllJCR in finally shuts the managers down even when the upload or download throws.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import vn.lansaria.fms.client.JCRConfig;
import vn.lansaria.fms.client.JCRFile;
import vn.lansaria.fms.client.JCRManager;
import vn.lansaria.fms.client.loadbalancing.HealcheckConfig;

/**
 * Uploads the file named on the command line to the nodes on ports 8100 and 8101, then downloads
 * it back by its uuid.
 */
public class UploadExample {

	public static void main(String[] args) throws Exception {
		JCRConfig config = new JCRConfig();
		// Both hosts come after a single scheme, separated by a comma, and share one context path.
		config.setHost("http://localhost:8100,localhost:8101/FileManagerSystem");
		config.setUserID("admin");
		config.setPassword("admin");
		config.setWorkSpaceName("default");
		config.setFolderPrefix("example_");
		config.setMaxSession(2);
		config.setMaxFileInFolder(100);
		config.setTimeoutUpload(30);
		config.setRetryUpload(1);
		config.setTimeoutDownload(30);
		config.setRetryDownload(1);
		// Only this setup sets a sync timeout; the tests' config leaves it unset.
		config.setTimeoutSync(1);
		JCRManager manager = JCRManager.getInstance(config, new HealcheckConfig());
		Path path = Paths.get(args[0]);
		try (InputStream in = Files.newInputStream(path)) {
			JCRFile file = new JCRFile();
			// Only the file's name is stored; the folders of the local path are dropped.
			file.setFilePath(path.getFileName().toString());
			file.setMimeType("application/octet-stream");
			file.setStream(in);
			JCRFile stored = manager.uploadJCR(file);
			System.out.println("uuid: " + stored.getUuid());
			System.out.println("path: " + stored.getFilePath());
			// The downloaded stream is closed by the try block after its bytes are counted.
			try (InputStream back = manager.downloadJCR(stored.getUuid()).getStream()) {
				System.out.println("size: " + back.readAllBytes().length);
			}
		} finally {
			JCRManager.destroyAllJCR();
		}
	}
}
