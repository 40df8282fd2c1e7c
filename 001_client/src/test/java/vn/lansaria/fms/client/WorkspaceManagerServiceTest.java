/*
 * Calls the WorkspaceManager SOAP operations: hello, admin and user password changes, and
 * accepted-IP lists. It goes through one JCRManager shared by the class, and also through the
 * static variants that take the cluster url. Each effect is then checked directly on the embedded
 * repository through StandIn's admin sessions. The users alice and bob are made once before any
 * test, and the tests change them in place. The test that changes the admin password sets it back
 * to admin/admin, because the other tests and acceptedIPs log in with it.
 */
package vn.lansaria.fms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static vn.lansaria.fms.client.StandIn.PORT_A;
import static vn.lansaria.fms.client.StandIn.PORT_B;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.LoginException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Jobs 9 to 13: the WorkspaceManager service through 001_client's JCRManager.
 */
public class WorkspaceManagerServiceTest {

	private static final String URL = StandIn.url(PORT_A, PORT_B);

	private static JCRManager manager;

	@BeforeClass
	public static void connect() throws Exception {
		// Prefix "service_", with maxSession 1 and maxFileInFolder 10.
		manager = JCRManager.getInstance(StandIn.config(URL, "service_", 1, 10), StandIn.checks());
		// The users are made straight in the repository through Jackrabbit's UserManager, not
		// through the service under test.
		Session admin = StandIn.admin("default");
		((JackrabbitSession) admin).getUserManager().createUser("alice", "alice1");
		((JackrabbitSession) admin).getUserManager().createUser("bob", "bob1");
		// Without save, the new users would stay in this session's pending changes and be lost at
		// logout.
		admin.save();
		admin.logout();
	}

	@AfterClass
	public static void destroy() {
		manager.destroy();
	}

	/**
	 * Reads bob's multi-valued acceptedIP property with a new admin session, keeping the stored
	 * order; logout runs in finally, even if the user or property is missing.
	 */
	private static List<String> acceptedIPs(String userId) throws Exception {
		Session admin = StandIn.admin("default");
		try {
			Authorizable user = ((JackrabbitSession) admin).getUserManager().getAuthorizable(userId);
			List<String> ips = new ArrayList<>();
			for (Value value : user.getProperty("acceptedIP"))
				ips.add(value.getString());
			return ips;
		} finally {
			admin.logout();
		}
	}

	/**
	 * Requires the call to throw JCRException and returns its code for the assertion.
	 */
	private static int code(ThrowingRunnable call) {
		return assertThrows(JCRException.class, call).getCode();
	}

	@Test
	public void helloGreetsTheClientsName() throws Exception {
		// Only a substring is checked, so the words around the name may change.
		assertTrue(manager.hello().contains("Alice"));
	}

	@Test
	public void changePasswordAdminWithManagerAndUrls() throws Exception {
		// The order matters. The password is first changed through the manager and proved by a
		// good and a bad login; the static url call must then present admin2 to restore admin.
		assertTrue(manager.changePasswordAdmin("admin", "admin2"));
		StandIn.login("admin", "admin2", "default").logout();
		assertThrows(LoginException.class, () -> StandIn.login("admin", "admin", "default"));
		assertTrue(JCRManager.changePasswordAdmin(URL, "admin2", "admin"));
		StandIn.admin("default").logout();

		// A wrong current password must give CHANGE_PSW_ERROR and carry the repository's "Login
		// failed" text.
		JCRException e = assertThrows(JCRException.class, () -> manager.changePasswordAdmin("wrong", "other"));
		assertEquals(JCRException.CHANGE_PSW_ERROR, e.getCode());
		assertTrue(e.getMessage(), e.getMessage().contains("Login failed"));
	}

	@Test
	public void changePasswordForWorkspaceAndUnknownUserIsCodeFive() throws Exception {
		assertTrue(manager.changePasswordForWorkspace("default", "admin", "admin", "alice", "alice2"));
		StandIn.login("alice", "alice2", "default").logout();
		// An unknown target user fails with the same code as a failed login.
		assertEquals(JCRException.CHANGE_PSW_ERROR,
				code(() -> manager.changePasswordForWorkspace("default", "admin", "admin", "nobody", "x")));
	}

	@Test
	public void acceptedIPsAreAddedWithManagerOrUrlsAndReplaced() throws Exception {
		assertTrue(manager.addAcceptedIPForUser("default", "admin", "admin", "bob", new String[] { "127.0.0.1", "127.0.0.2" }));
		assertTrue(JCRManager.addAcceptedIPForUser(URL, "default", "admin", "admin", "bob",
				new String[] { "127.0.0.2", "127.0.0.3" }));
		List<String> ips = acceptedIPs("bob");
		assertEquals(Set.of("127.0.0.1", "127.0.0.2", "127.0.0.3"), new HashSet<>(ips));
		assertEquals(3, ips.size());

		// Replace drops all three earlier values and leaves only the new one.
		assertTrue(manager.replaceAcceptedIPForUser("default", "admin", "admin", "bob", new String[] { "127.0.0.9" }));
		assertEquals(Arrays.asList("127.0.0.9"), acceptedIPs("bob"));
	}

	@Test
	public void failedLoginIsCodeFiveAndNoNodeFailsTheStaticCalls() throws Exception {
		assertEquals(JCRException.CHANGE_PSW_ERROR,
				code(() -> manager.addAcceptedIPForUser("default", "admin", "wrong", "bob", new String[] { "127.0.0.1" })));
		String none = StandIn.url(StandIn.freePort());
		for (ThrowingRunnable call : Arrays.<ThrowingRunnable>asList(() -> JCRManager.changePasswordAdmin(none, "a", "b"),
				() -> JCRManager.addAcceptedIPForUser(none, "default", "admin", "admin", "bob", new String[0]))) {
			JCRException e = assertThrows(JCRException.class, call);
			// Only a part of the message is checked, since the exception may prefix it.
			assertTrue(e.getMessage(), e.getMessage().contains("No WorkspaceManagerProxy is avaiable"));
		}
	}
}
