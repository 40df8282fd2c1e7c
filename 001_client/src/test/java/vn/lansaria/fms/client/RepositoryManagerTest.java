/*
 * Runs the load-balancing client against StandIn's shared server, using its fast health checks.
 * The first test starts a JCRManager while only one of its two ports answers, then stops and
 * restarts the node it used, and follows where uploads go. A second test does the same with a long
 * black check, and a third calls the static RepositoryManager look-ups with a dead host listed
 * first. The last test builds a RepositoryManager directly and calls addUri. Tests that start
 * their own ports stop them in finally, so the later tests see only PORT_A and PORT_B.
 */
package vn.lansaria.fms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static vn.lansaria.fms.client.StandIn.PORT_A;
import static vn.lansaria.fms.client.StandIn.PORT_B;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.jcr.SimpleCredentials;

import org.junit.Test;

import vn.lansaria.fms.client.loadbalancing.RepositoryManager;
import vn.lansaria.fms.client.ws.WorkspaceManagerProxy;

/**
 * Jobs 14 and 15: fail-over between nodes and node look-ups, through 001_client's classes.
 */
public class RepositoryManagerTest {

	/**
	 * Gathers each proxy's endpoint into a set, so the assertions ignore order and duplicates.
	 */
	private static Set<String> endpoints(List<WorkspaceManagerProxy> proxies) {
		return proxies.stream().map(WorkspaceManagerProxy::getEndpoint).collect(Collectors.toSet());
	}

	private static String endpoint(int port) {
		return "http://localhost:" + port + StandIn.CONTEXT + "/WorkspaceManager?wsdl";
	}

	@Test
	public void lateNodeJoinsDeadNodeFailsOverAndComesBack() throws Exception {
		int a = StandIn.start();
		// b is only reserved: nothing listens on it until SERVER.start(b), so the manager begins
		// with one live node out of the two in its url.
		int b = StandIn.freePort();
		JCRManager manager = JCRManager.getInstance(StandIn.config(StandIn.url(a, b), "failover_", 1, 100), StandIn.checks());
		try {
			// With only a answering, two picks by new pool threads both land on a's WebDAV root.
			assertEquals(Set.of(StandIn.webdav(a)), StandIn.picks(manager));
			StandIn.SERVER.start(b);
			// Two picks that reach two different nodes show that b has joined the white list;
			// await gives up after about ten seconds.
			assertTrue(StandIn.await(() -> StandIn.picks(manager).size() == 2));

			JCRFile first = manager.uploadJCR(StandIn.file("first.txt", "1"));
			// The stored path begins with the WebDAV root of the node that took the upload, which
			// tells which port to stop.
			int used = first.getFilePath().startsWith(StandIn.webdav(a)) ? a : b;
			int other = used == a ? b : a;
			StandIn.SERVER.stop(used);
			// the white check runs every second and moves the node to the black list
			Thread.sleep(2500);
			JCRFile second = manager.uploadJCR(StandIn.file("second.txt", "2"));
			assertTrue(second.getFilePath().startsWith(StandIn.webdav(other)));
			// Both ports serve one repository, so the first file can still be downloaded by uuid
			// while the node that stored it is down.
			assertEquals("1", new String(manager.downloadJCR(first.getUuid()).getStream().readAllBytes()));

			StandIn.SERVER.start(used);
			assertTrue(StandIn.await(() -> StandIn.picks(manager).size() == 2));
			// A new thread name may land on the other node, so one more name is tried; the
			// assertion expects the restarted node to hand out the folder that the first upload
			// used.
			JCRManager.NodeUseInfo back = manager.getNodeToUpload("back-" + used);
			if (!back.getUri().equals(StandIn.webdav(used)))
				back = manager.getNodeToUpload("back-again-" + used);
			assertEquals(first.getFolderName(), back.getNode().getName());
		} finally {
			// The manager is destroyed before the ports stop; StubServer.stop ignores a port that
			// is already stopped.
			manager.destroy();
			StandIn.SERVER.stop(a);
			StandIn.SERVER.stop(b);
		}
	}

	@Test
	public void aThreadOnANodeThatLeftTheWhiteListMovesOnThoughTheNodeAnswersAgain() throws Exception {
		// The same scenario runs for 002_client, so its body lives in StandIn.
		StandIn.uploadAfterTheNodeUsedLeftTheWhiteListAndAnswersAgain();
	}

	@Test
	public void lookupsWithoutManagerAnswerLiveNodesOnly() throws Exception {
		// A free port comes first in the url, so each look-up must skip a host that refuses
		// connections.
		String url = StandIn.url(StandIn.freePort(), PORT_A);
		RepositoryManager.getRepository(url).login(new SimpleCredentials("admin", "admin".toCharArray())).logout();
		assertEquals(1, RepositoryManager.getRepositories(url).size());
		// The url may end in "/server" after the context and still find both nodes.
		assertEquals(2, RepositoryManager.getRepositories(StandIn.url(PORT_A, PORT_B) + "/server").size());
		assertEquals(Set.of(endpoint(PORT_A)), endpoints(RepositoryManager.getWhiteWorkspaceManagerProxy(url)));

		// The only host is dead, so each look-up must throw, with the messages spelled exactly as
		// the code spells them.
		String none = StandIn.url(StandIn.freePort());
		assertEquals("JCR Exception: No repository is avaiable",
				assertThrows(JCRException.class, () -> RepositoryManager.getRepository(none)).getMessage());
		assertEquals("JCR Exception: No repository is avaiable",
				assertThrows(JCRException.class, () -> RepositoryManager.getRepositories(none)).getMessage());
		assertEquals("JCR Exception: No WorkspaceManagerProxy is avaiable",
				assertThrows(JCRException.class, () -> RepositoryManager.getWhiteWorkspaceManagerProxy(none)).getMessage());
	}

	@Test
	public void addUriBringsAFurtherNodeIntoTheWhiteList() throws Exception {
		List<String> added = new CopyOnWriteArrayList<>();
		// Records the uri of each node that enters the white list, in order, in a list that is
		// safe to read while other threads add to it.
		RepositoryManager manager = new RepositoryManager(StandIn.url(PORT_A), StandIn.checks(), info -> added.add(info.getUri()));
		manager.init();
		manager.startWhiteCheck();
		manager.startBlackCheck();
		try {
			manager.addUri(StandIn.url(PORT_B));
			assertEquals(Set.of(endpoint(PORT_A), endpoint(PORT_B)), endpoints(manager.getWhiteWorkspaceManagerProxy()));
			// PORT_A comes first from init, then PORT_B from addUri.
			assertEquals(List.of("http://localhost:" + PORT_A + StandIn.CONTEXT, "http://localhost:" + PORT_B + StandIn.CONTEXT), added);
			// The test pins getAllWorkspaceManagerProxy at one entry after addUri.
			assertEquals(1, manager.getAllWorkspaceManagerProxy().length);
		} finally {
			manager.shutdown();
		}
	}
}
