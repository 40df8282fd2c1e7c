/*
 * Exercises JCRManager end to end through the StandIn helpers. Each test builds a config with its
 * own folder prefix, session count and folder size, and gets a manager from
 * JCRManager.getInstance. It then checks uploads, downloads, deletes, node reads and error codes
 * against an admin session on the default workspace. Managers are cached for equal configs, so
 * destroyAll runs after every test to clear them, and distinct prefixes keep each test's folders
 * apart.
 */
package vn.lansaria.fms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static vn.lansaria.fms.client.StandIn.PORT_A;
import static vn.lansaria.fms.client.StandIn.PORT_B;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 6 and 16 through 001_client's JCRManager against the stand-in.
 */
public class JCRManagerTest {

	/**
	 * Lists both ports in one cluster URL, so a manager built from it knows two nodes.
	 */
	private static final String URL = StandIn.url(PORT_A, PORT_B);

	@After
	public void destroyAll() {
		JCRManager.destroyAllJCR();
	}

	private static JCRManager manager(String folderPrefix, int maxSession, int maxFileInFolder) throws JCRException {
		return JCRManager.getInstance(StandIn.config(URL, folderPrefix, maxSession, maxFileInFolder), StandIn.checks());
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it, even when the read fails.
	 */
	private static String text(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void connectWhitelistsBothNodesPreparesOneFolderAndSharesTheManager() throws Exception {
		JCRManager manager = manager("connect_", 2, 10);
		// An equal config, built separately, must return the identical cached instance.
		assertSame(manager, manager("connect_", 2, 10));
		assertEquals(Set.of(StandIn.webdav(PORT_A), StandIn.webdav(PORT_B)), StandIn.picks(manager));
		// Exactly one folder matching prefix plus localhost_ is expected, even with two nodes and
		// two sessions.
		NodeIterator folders = StandIn.admin("default").getRootNode().getNodes("connect_localhost_*");
		assertEquals(1, folders.getSize());
		String folder = folders.nextNode().getName();

		// After destroy, getInstance must build a new manager. That manager uploads into the same
		// folder name, so the folder prepared earlier is reused rather than doubled.
		manager.destroy();
		JCRManager again = manager("connect_", 2, 10);
		assertNotSame(manager, again);
		assertEquals(folder, again.getNodeToUpload("pick-3").getNode().getName());
	}

	@Test
	public void connectRejectsMalformedUrl() {
		// The path /a/b/c has three segments rather than one context, so the URL is rejected with
		// URL_INVALID.
		JCRException e = assertThrows(JCRException.class, () -> JCRManager.getInstance(
				StandIn.config("http://localhost:" + PORT_A + "/a/b/c", "bad_", 1, 10), StandIn.checks()));
		assertEquals(JCRException.URL_INVALID, e.getCode());
	}

	@Test
	public void uploadAnswersUuidMetadataAndWebdavPath() throws Exception {
		JCRFile stored = manager("upload_", 1, 10).uploadJCR(StandIn.file("note.txt", "hello"));
		// The first upload into a fresh folder is stored with a 1_ prefix, so note.txt becomes
		// 1_note.txt.
		assertEquals("1_note.txt", stored.getFileName());
		assertTrue(stored.getFolderName().startsWith("upload_localhost_"));
		assertEquals("text/plain", stored.getMimeType());
		assertEquals("admin", stored.getLastModifiedBy());
		assertNotNull(stored.getLastModified());
		String tail = "/" + stored.getFolderName() + "/1_note.txt";
		// Either node may have served the upload, so the WebDAV path may start with either port's
		// address.
		assertTrue(stored.getFilePath(), stored.getFilePath().equals(StandIn.webdav(PORT_A) + tail)
				|| stored.getFilePath().equals(StandIn.webdav(PORT_B) + tail));
		Node content = StandIn.admin("default").getNodeByIdentifier(stored.getUuid());
		// The returned uuid identifies the jcr:content child, not the file node itself.
		assertEquals(tail + "/jcr:content", content.getPath());
	}

	@Test
	public void uploadsMoveOnToANewFolderPastMaxFileInFolder() throws Exception {
		// One node and at most two files per folder. Five uploads then land as A, A, B, B, C,
		// which gives three distinct folders with at most two children each.
		JCRManager manager = JCRManager.getInstance(StandIn.config(StandIn.url(PORT_A), "roll_", 1, 2), StandIn.checks());
		List<String> folders = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			folders.add(manager.uploadJCR(StandIn.file("f" + i + ".txt", "x")).getFolderName());
		assertEquals(folders.get(0), folders.get(1));
		assertEquals(folders.get(2), folders.get(3));
		assertEquals(3, new HashSet<>(folders).size());
		Session admin = StandIn.admin("default");
		for (String folder : folders)
			assertTrue(admin.getNode("/" + folder).getNodes().getSize() <= 2);
	}

	@Test
	public void uploadOnANameTakenMeanwhileKeepsItsContentUnderThePlainName() throws Exception {
		Session admin = StandIn.admin("default");
		// The folder is created before the manager exists, and the manager adopts it by name.
		Node folder = admin.getRootNode().addNode("clash_localhost_webdav", "nt:folder");
		folder.addMixin("mix:lastModified");
		admin.save();
		JCRManager manager = JCRManager.getInstance(StandIn.config(StandIn.url(PORT_A), "clash_", 1, 10), StandIn.checks());
		manager.uploadJCR(StandIn.file("a.txt", "a"));
		// another client saves the name that this upload is about to use
		JcrUtils.putFile(folder, "1_b.txt", "text/plain", new ByteArrayInputStream("theirs".getBytes()));
		admin.save();

		JCRFile stored = manager.uploadJCR(StandIn.file("b.txt", "mine"));
		// The numbered name is already taken, so the file is stored under its plain name b.txt and
		// keeps its own bytes, not the other client's.
		assertEquals(StandIn.webdav(PORT_A) + "/clash_localhost_webdav/b.txt", stored.getFilePath());
		assertEquals("mine", text(manager.downloadJCR(stored.getUuid()).getStream()));
	}

	@Test
	public void uploadFailureIsCodeTwo() throws Exception {
		JCRException e = assertThrows(JCRException.class, () -> manager("broken_", 1, 10).uploadJCR(StandIn.brokenFile()));
		assertEquals(JCRException.UPLOAD_FILE_ERROR, e.getCode());
	}

	@Test
	public void downloadAnswersBytesAndMetadataAndUnknownUuidIsCodeThree() throws Exception {
		JCRManager manager = manager("download_", 1, 10);
		JCRFile stored = manager.uploadJCR(StandIn.file("data.txt", "some bytes"));
		JCRFile back = manager.downloadJCR(stored.getUuid());
		assertEquals("some bytes", text(back.getStream()));
		assertEquals(stored.getUuid(), back.getUuid());
		assertEquals("text/plain", back.getMimeType());
		// Download returns the same metadata as upload, but getFilePath is now the repository
		// path, not a WebDAV URL.
		assertEquals(stored.getLastModified(), back.getLastModified());
		assertEquals(stored.getFolderName(), back.getFolderName());
		assertEquals(stored.getFileName(), back.getFileName());
		assertEquals("/" + stored.getFolderName() + "/" + stored.getFileName(), back.getFilePath());

		// An unknown uuid gives DOWNLOAD_FILE_ERROR rather than null.
		JCRException e = assertThrows(JCRException.class, () -> manager.downloadJCR(UUID.randomUUID().toString()));
		assertEquals(JCRException.DOWNLOAD_FILE_ERROR, e.getCode());
	}

	@Test
	public void downloadWithFullPathAnswersBytesAndWrongPasswordIsCodeThree() throws Exception {
		JCRFile stored = manager("fullpath_", 1, 10).uploadJCR(StandIn.file("web.txt", "over webdav"));
		// The static call fetches over WebDAV with its own credentials, so no manager instance is
		// needed. A wrong password maps to DOWNLOAD_FILE_ERROR.
		assertEquals("over webdav", text(JCRManager.downloadFileWithFullPath(stored.getFilePath(), "admin", "admin")));
		JCRException e = assertThrows(JCRException.class,
				() -> JCRManager.downloadFileWithFullPath(stored.getFilePath(), "admin", "wrong"));
		assertEquals(JCRException.DOWNLOAD_FILE_ERROR, e.getCode());
	}

	@Test
	public void deleteRemovesTheFileByItsPathAndLogsItsSessionOut() throws Exception {
		JCRManager manager = JCRManager.getInstance(StandIn.config(StandIn.url(PORT_A), "delete_", 1, 10), StandIn.checks());
		JCRFile stored = manager.uploadJCR(StandIn.file("gone.txt", "bye"));
		String path = "/" + stored.getFolderName() + "/" + stored.getFileName();
		// Counting open sessions before and after the delete checks that deleteJCR logs out the
		// session it opened.
		int open = StandIn.openSessions(manager.getSession());
		assertTrue(manager.deleteJCR(path));
		assertEquals(open, StandIn.openSessions(manager.getSession()));
		assertFalse(StandIn.admin("default").nodeExists(path));
		assertEquals(JCRException.DOWNLOAD_FILE_ERROR,
				assertThrows(JCRException.class, () -> manager.downloadJCR(stored.getUuid())).getCode());
	}

	@Test
	public void getJCRFileReadsTheNodeAndMissingPathIsCodeTwo() throws Exception {
		JCRManager manager = manager("read_", 1, 10);
		JCRFile stored = manager.uploadJCR(StandIn.file("read.txt", "read me"));
		Node node = manager.getJCRFile("/" + stored.getFolderName() + "/" + stored.getFileName() + "/jcr:content");
		assertEquals(stored.getUuid(), node.getIdentifier());
		// a mixin makes jcr:mixinTypes, a multi-valued property
		Session admin = StandIn.admin("default");
		admin.getNode(node.getParent().getPath()).addMixin("mix:title");
		admin.save();
		// Reading a node that carries a multi-valued property must still succeed.
		assertEquals(node.getParent().getPath(), manager.getJCRFile(node.getParent().getPath()).getPath());
		JCRException e = assertThrows(JCRException.class, () -> manager.getJCRFile("/no/such/file"));
		// A missing path is reported as UPLOAD_FILE_ERROR, even though this is a read.
		assertEquals(JCRException.UPLOAD_FILE_ERROR, e.getCode());
	}

	@Test
	public void destroyAllEndsEveryThreadAndTheNextGetInstanceBuildsANewManager() throws Exception {
		JCRManager manager = manager("destroy_", 2, 10);
		manager.uploadJCR(StandIn.file("t.txt", "t"));
		JCRManager.destroyAllJCR();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Every thread named after the pool or either health check must end within five
			// seconds of destroyAllJCR.
			if (thread.getName().matches("JCR Pool-thread-.*|White-healcheck-.*|Black-healcheck-.*")) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
		// With the cache emptied, equal settings now yield a new manager.
		assertNotSame(manager, manager("destroy_", 2, 10));
	}
}
