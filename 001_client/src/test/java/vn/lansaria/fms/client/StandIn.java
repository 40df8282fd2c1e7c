package vn.lansaria.fms.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.jcr2spi.config.RepositoryConfig;
import org.apache.jackrabbit.spi2dav.RepositoryServiceImpl;

import vn.lansaria.fms.client.loadbalancing.HealcheckConfig;
import vn.lansaria.fms.stub.StubServer;

/**
 * Starts the stand-in server once for the whole test run, on two free ports over one repository,
 * and builds what the tests connect with.
 */
public class StandIn {

	public static final String CONTEXT = "/FileManagerSystem";
	public static final StubServer SERVER;
	public static final int PORT_A;
	public static final int PORT_B;

	static {
		try {
			File home = new File("target/stand-in");
			if (home.exists())
				java.nio.file.Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
						.forEach(File::delete);
			SERVER = new StubServer(home, CONTEXT);
			PORT_A = start();
			PORT_B = start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A port that nothing listens on (yet). */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Brings up one more node of the stand-in on a free port. */
	public static int start() throws Exception {
		int port = freePort();
		SERVER.start(port);
		return port;
	}

	/** The cluster url scheme://host1,host2/context of these ports. */
	public static String url(int... ports) {
		return "http://" + Arrays.stream(ports).mapToObj(p -> "localhost:" + p).collect(Collectors.joining(",")) + CONTEXT;
	}

	/** The WebDAV root of the default workspace on one node, as uploads report it. */
	public static String webdav(int port) {
		return "http://localhost:" + port + CONTEXT + "/repository/default";
	}

	public static JCRConfig config(String url, String folderPrefix, int maxSession, int maxFileInFolder) {
		JCRConfig config = new JCRConfig();
		config.setHost(url);
		config.setUserID("admin");
		config.setPassword("admin");
		config.setWorkSpaceName("default");
		config.setFolderPrefix(folderPrefix);
		config.setMaxSession(maxSession);
		config.setMaxFileInFolder(maxFileInFolder);
		config.setTimeoutUpload(30);
		config.setRetryUpload(1);
		config.setTimeoutDownload(30);
		config.setRetryDownload(1);
		return config;
	}

	/** Health checks every second, one probe each. */
	public static HealcheckConfig checks() {
		return new HealcheckConfig(2, 1, 1, 1, 1, "/");
	}

	public static JCRFile file(String name, String text) {
		JCRFile file = new JCRFile();
		file.setFilePath(name);
		file.setMimeType("text/plain");
		file.setStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return file;
	}

	/** A file whose stream fails on the first read. */
	public static JCRFile brokenFile() {
		JCRFile file = file("broken.txt", "");
		file.setStream(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("broken stream");
			}
		});
		return file;
	}

	/** A login on the embedded repository, as the server's own admin would make it. */
	public static Session login(String user, String password, String workspace) throws RepositoryException {
		return SERVER.getRepository().login(new SimpleCredentials(user, password.toCharArray()), workspace);
	}

	public static Session admin(String workspace) throws RepositoryException {
		return login("admin", "admin", workspace);
	}

	/** The nodes that uploads by two new pool threads would go to: each white node once. */
	public static Set<String> picks(JCRManager manager) throws Exception {
		Set<String> uris = new HashSet<>();
		for (int i = 0; i < 2; i++)
			uris.add(manager.getNodeToUpload("pick-" + UUID.randomUUID()).getUri());
		return uris;
	}

	/**
	 * How many sessions are open on the client side through the repository of this session, once
	 * it is logged out.
	 */
	public static int openSessions(Session session) throws Exception {
		Repository repository = session.getRepository();
		session.logout();
		Field config = repository.getClass().getDeclaredField("config");
		config.setAccessible(true);
		Object service = ((RepositoryConfig) config.get(repository)).getRepositoryService();
		Field clients = RepositoryServiceImpl.class.getDeclaredField("clients");
		clients.setAccessible(true);
		return ((Map<?, ?>) clients.get(service)).size();
	}

	/**
	 * Uploads, stops the node used until the white check moves it to the black list, starts it
	 * again and uploads once more: the pool thread that was on that node moves to the other one.
	 */
	public static void uploadAfterTheNodeUsedLeftTheWhiteListAndAnswersAgain() throws Exception {
		int a = start();
		int b = start();
		// no black check within the test, so the node stays on the black list once it is back
		JCRManager manager = JCRManager.getInstance(config(url(a, b), "left_", 1, 100),
				new HealcheckConfig(2, 1, 1, 60, 1, "/"));
		try {
			JCRFile first = manager.uploadJCR(file("first.txt", "1"));
			int used = first.getFilePath().startsWith(webdav(a)) ? a : b;
			SERVER.stop(used);
			Thread.sleep(2500);
			SERVER.start(used);
			JCRFile second = manager.uploadJCR(file("second.txt", "2"));
			assertTrue(second.getFilePath().startsWith(webdav(used == a ? b : a)));
		} finally {
			manager.destroy();
			SERVER.stop(a);
			SERVER.stop(b);
		}
	}

	/** Waits up to ten seconds for the condition; a condition that throws is not met yet. */
	public static boolean await(Callable<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			try {
				if (condition.call())
					return true;
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(200);
		}
		return false;
	}
}
