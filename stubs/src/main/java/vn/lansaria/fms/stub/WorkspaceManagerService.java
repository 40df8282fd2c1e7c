/* Stand-in for the file service's server, for tests and local runs. */
package vn.lansaria.fms.stub;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SOAP service WorkspaceManager: greets, and changes a user's password or accepted IPs in the
 * embedded repository.
 */
@WebService(name = "WorkspaceManager", serviceName = "WorkspaceManager", portName = "WorkspaceManagerPort", targetNamespace = WorkspaceManagerService.NS)
public class WorkspaceManagerService {

	static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceManagerService.class);
	static final String NS = "http://ws.workspace.jackrabbit.lansaria.vn/";
	/** Multi-valued property of the user that holds its accepted IPs. */
	public static final String ACCEPTED_IP = "acceptedIP";

	private final StubServer server;

	public WorkspaceManagerService(StubServer server) {
		this.server = server;
	}

	@WebMethod
	public String hello(@WebParam(name = "name") String name) {
		return "Hello " + name;
	}

	@WebMethod
	public WsWorkspaceManagerResponse changePassword(@WebParam(name = "workspace") String workspace,
			@WebParam(name = "loginId") String loginId, @WebParam(name = "loginPsw") String loginPsw,
			@WebParam(name = "userId") String userId, @WebParam(name = "newPsw") String newPsw) {
		try {
			return update(workspace, loginId, loginPsw, userId, newPsw, null, false);
		} catch (RepositoryException | RuntimeException e) {
			return failed(e);
		}
	}

	@WebMethod
	public WsWorkspaceManagerResponse addAcceptedIP(@WebParam(name = "workspace") String workspace,
			@WebParam(name = "loginId") String loginId, @WebParam(name = "loginPsw") String loginPsw,
			@WebParam(name = "userId") String userId, @WebParam(name = "acceptedIP") String[] acceptedIP)
			throws RepositoryException {
		return update(workspace, loginId, loginPsw, userId, null, acceptedIP == null ? new String[0] : acceptedIP, true);
	}

	@WebMethod
	public WsWorkspaceManagerResponse replaceAcceptedIP(@WebParam(name = "workspace") String workspace,
			@WebParam(name = "loginId") String loginId, @WebParam(name = "loginPsw") String loginPsw,
			@WebParam(name = "userId") String userId, @WebParam(name = "acceptedIP") String[] acceptedIP) {
		try {
			return update(workspace, loginId, loginPsw, userId, null, acceptedIP == null ? new String[0] : acceptedIP, false);
		} catch (RepositoryException | RuntimeException e) {
			return failed(e);
		}
	}

	private static WsWorkspaceManagerResponse failed(Exception e) {
		LOGGER.warn("WorkspaceManager call failed: {}", e.toString());
		return new WsWorkspaceManagerResponse(500, e.toString());
	}

	/**
	 * Logs in to the workspace and changes the user's password (ips null) or its accepted IPs,
	 * added to the stored ones or in their place.
	 */
	private WsWorkspaceManagerResponse update(String workspace, String loginId, String loginPsw, String userId,
			String newPsw, String[] ips, boolean add) throws RepositoryException {
		Session session;
		try {
			session = server.getRepository().login(
					new SimpleCredentials(loginId, loginPsw == null ? new char[0] : loginPsw.toCharArray()), workspace);
		} catch (LoginException | NoSuchWorkspaceException e) {
			return new WsWorkspaceManagerResponse(401, "Login failed: " + e);
		}
		try {
			UserManager userManager = ((JackrabbitSession) session).getUserManager();
			Authorizable user = userId == null ? null : userManager.getAuthorizable(userId);
			if (user == null || user.isGroup()) {
				return new WsWorkspaceManagerResponse(404, "No such user: " + userId);
			}
			if (ips == null) {
				((User) user).changePassword(newPsw);
			} else {
				Set<String> all = new LinkedHashSet<>();
				if (add && user.hasProperty(ACCEPTED_IP)) {
					for (Value value : user.getProperty(ACCEPTED_IP)) {
						all.add(value.getString());
					}
				}
				for (String ip : ips) {
					if (ip != null) {
						all.add(ip);
					}
				}
				ValueFactory factory = session.getValueFactory();
				Value[] values = new Value[all.size()];
				int i = 0;
				for (String ip : all) {
					values[i++] = factory.createValue(ip);
				}
				user.setProperty(ACCEPTED_IP, values);
			}
			if (!userManager.isAutoSave()) {
				session.save();
			}
			return new WsWorkspaceManagerResponse(200, "OK");
		} finally {
			session.logout();
		}
	}
}
