/*
 * Creates and deletes workspaces through a shared JCRManager and its static url variant, then
 * checks each result with direct admin logins on the embedded repository. A delete ends in
 * StubServer.deleteWorkspace, which shuts the repository down, removes the workspace folder and
 * starts the repository again. After that the name is gone from the accessible list and a login to
 * it throws NoSuchWorkspaceException.
 */
package vn.lansaria.fms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static vn.lansaria.fms.client.StandIn.PORT_A;
import static vn.lansaria.fms.client.StandIn.PORT_B;

import java.util.Arrays;

import javax.jcr.NoSuchWorkspaceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 7 and 8: workspaces made and removed through 001_client's JCRManager.
 */
public class WorkspaceTest {

	private static final String URL = StandIn.url(PORT_A, PORT_B);

	private static JCRManager manager;

	@BeforeClass
	public static void connect() throws JCRException {
		manager = JCRManager.getInstance(StandIn.config(URL, "workspace_", 1, 10), StandIn.checks());
	}

	@AfterClass
	public static void destroy() {
		manager.destroy();
	}

	@Test
	public void createWorkspaceWithManagerOrUrlsAndFailuresAreCodeFour() throws Exception {
		// A successful admin login to the new workspace proves it exists; the session is logged
		// out at once.
		assertTrue(manager.createWorkspace("admin", "made_by_manager"));
		StandIn.admin("made_by_manager").logout();
		assertTrue(JCRManager.createWorkspace(URL, "admin", "made_by_urls"));
		StandIn.admin("made_by_urls").logout();

		// Creating a name that already exists and giving a wrong password must both yield
		// CREATE_WORKSPACE_ERROR.
		assertEquals(JCRException.CREATE_WORKSPACE_ERROR,
				assertThrows(JCRException.class, () -> manager.createWorkspace("admin", "made_by_manager")).getCode());
		assertEquals(JCRException.CREATE_WORKSPACE_ERROR,
				assertThrows(JCRException.class, () -> JCRManager.createWorkspace(URL, "wrong", "other")).getCode());
	}

	@Test
	public void deleteWorkspaceRemovesItAndWrongPasswordIsCodeSix() throws Exception {
		assertTrue(manager.createWorkspace("admin", "to_delete"));
		// A wrong password must leave the workspace in place, so the real delete that follows
		// still has something to remove.
		assertEquals(JCRException.DELETE_WORKSPACE_ERROR,
				assertThrows(JCRException.class, () -> manager.deleteWorkspace("wrong", "to_delete")).getCode());

		assertTrue(manager.deleteWorkspace("admin", "to_delete"));
		assertFalse(Arrays.asList(StandIn.admin("default").getWorkspace().getAccessibleWorkspaceNames()).contains("to_delete"));
		assertThrows(NoSuchWorkspaceException.class, () -> StandIn.admin("to_delete"));
	}
}
