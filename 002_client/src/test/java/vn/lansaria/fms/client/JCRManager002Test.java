/*
 * Tests 002_client's JCRManager against the shared server. It covers upload, download by uuid and
 * by full WebDAV path, and deletion that leaves no extra client session. It also checks the cause
 * a failed upload carries, the hello greeting, and fail-over when the node used stops. Managers
 * come from getInstance, and the @After hook destroys all of them, so a failing test leaves none
 * for the next.
 */
package vn.lansaria.fms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static vn.lansaria.fms.client.StandIn.PORT_A;
import static vn.lansaria.fms.client.StandIn.PORT_B;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Test;

/**
 * What 002_client's JCRManager and RepositoryManager do differently from 001_client's, and one
 * whole run, against the stand-in.
 */
public class JCRManager002Test {

	private static final String URL = StandIn.url(PORT_A, PORT_B);

	@After
	public void destroyAll() {
		// This also destroys managers built inline inside assertThrows lambdas, which no variable
		// holds.
		JCRManager.destroyAllJCR();
	}

	private static JCRManager manager(String url, String folderPrefix) throws JCRException {
		return JCRManager.getInstance(StandIn.config(url, folderPrefix, 1, 10), StandIn.checks());
	}

	@Test
	public void uploadDownloadByPathWithSpaceAndDeleteByUuid() throws Exception {
		// Only PORT_A is listed, so each step reaches the same node.
		JCRManager manager = manager(StandIn.url(PORT_A), "whole_");
		JCRFile stored = manager.uploadJCR(StandIn.file("my file.txt", "spaced"));
		// The stored name is expected to be the original with "1_" before it, with the space kept.
		assertEquals("1_my file.txt", stored.getFileName());
		assertEquals("spaced", new String(manager.downloadJCR(stored.getUuid()).getStream().readAllBytes()));
		// The full path contains a space, and the static download must still find the file with
		// admin credentials.
		try (InputStream in = JCRManager.downloadFileWithFullPath(stored.getFilePath(), "admin", "admin")) {
			assertEquals("spaced", new String(in.readAllBytes()));
		}

		// openSessions logs the given session out and counts the client-side entries; equal counts
		// before and after deleteJCR mean deletion left no extra session open.
		int open = StandIn.openSessions(manager.getSession());
		assertTrue(manager.deleteJCR(stored.getUuid()));
		assertEquals(open, StandIn.openSessions(manager.getSession()));
		assertFalse(StandIn.admin("default").nodeExists("/" + stored.getFolderName() + "/" + stored.getFileName()));
		// Once the node is removed, a download by its uuid must fail with DOWNLOAD_FILE_ERROR.
		assertEquals(JCRException.DOWNLOAD_FILE_ERROR,
				assertThrows(JCRException.class, () -> manager.downloadJCR(stored.getUuid())).getCode());
	}

	@Test
	public void uploadFailureCarriesTheTasksOwnException() throws Exception {
		JCRException e = assertThrows(JCRException.class, () -> manager(URL, "broken_").uploadJCR(StandIn.brokenFile()));
		assertEquals(JCRException.UPLOAD_FILE_ERROR, e.getCode());
		// The cause must be the upload task's own exception, unwrapped from the executor's
		// wrapper.
		assertFalse(e.getCause() instanceof ExecutionException);
	}

	@Test
	public void helloGreetsTheTester() throws Exception {
		assertTrue(manager(URL, "hello_").hello().contains("Tester"));
	}

	@Test
	public void nodeGoesDownAndComesBack() throws Exception {
		// New ports, so stopping one leaves PORT_A and PORT_B to the other tests.
		int a = StandIn.start();
		int b = StandIn.start();
		JCRManager manager = manager(StandIn.url(a, b), "down_");
		try {
			JCRFile first = manager.uploadJCR(StandIn.file("first.txt", "1"));
			int used = first.getFilePath().startsWith(StandIn.webdav(a)) ? a : b;
			StandIn.SERVER.stop(used);
			// the white check runs every second and moves the node to the black list
			Thread.sleep(2500);
			JCRFile second = manager.uploadJCR(StandIn.file("second.txt", "2"));
			assertTrue(second.getFilePath().startsWith(StandIn.webdav(used == a ? b : a)));

			StandIn.SERVER.start(used);
			// Two picks reaching two nodes show that the restarted node is back in the white list.
			assertTrue(StandIn.await(() -> StandIn.picks(manager).size() == 2));
		} finally {
			manager.destroy();
			StandIn.SERVER.stop(a);
			StandIn.SERVER.stop(b);
		}
	}

	@Test
	public void aThreadOnANodeThatLeftTheWhiteListMovesOnThoughTheNodeAnswersAgain() throws Exception {
		StandIn.uploadAfterTheNodeUsedLeftTheWhiteListAndAnswersAgain();
	}
}
