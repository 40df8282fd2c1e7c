/* Stand-in for the file service's server, for tests and local runs. */
package vn.lansaria.fms.stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.server.BasicCredentialsProvider;
import org.apache.jackrabbit.server.remoting.davex.JcrRemotingServlet;
import org.apache.jackrabbit.webdav.simple.SimpleWebdavServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One embedded Jackrabbit repository served on any number of ports. Each port has its own Jetty
 * server with JCR remoting at /server, WebDAV at /repository and the SOAP service
 * WorkspaceManager, all under the context path.
 */
public class StubServer {

	static final Logger LOGGER = LoggerFactory.getLogger(StubServer.class);
	// WebDAV answers the content of nt:file nodes rather than a listing.
	static final String RESOURCE_CONFIG = "<config><iomanager><class name=\"org.apache.jackrabbit.server.io.DefaultIOManager\"/></iomanager>"
			+ "<noncollection><nodetypes><nodetype>nt:file</nodetype><nodetype>nt:resource</nodetype></nodetypes></noncollection></config>";

	private final File repositoryHome;
	private final String contextPath;
	private final Map<Integer, Server> servers = new HashMap<>();
	private RepositoryConfig config;
	private volatile RepositoryImpl repository;
	// Given to the servlets, which keep their repository: it forwards to the current one.
	private final Repository current = (Repository) Proxy.newProxyInstance(Repository.class.getClassLoader(),
			new Class<?>[] { Repository.class }, (proxy, method, args) -> {
				try {
					return method.invoke(getRepository(), args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});

	public StubServer(File repositoryHome, String contextPath) {
		this.repositoryHome = repositoryHome;
		this.contextPath = contextPath;
	}

	public Repository getRepository() {
		return repository;
	}

	/**
	 * Serves one node on the port; the repository starts on the first call.
	 */
	public synchronized void start(int port) throws Exception {
		if (servers.containsKey(port)) {
			return;
		}
		if (repository == null) {
			startRepository();
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath(contextPath);
		ServletHolder remoting = new ServletHolder(new RemotingServlet());
		remoting.setInitParameter(JcrRemotingServlet.INIT_PARAM_RESOURCE_PATH_PREFIX, "/server");
		context.addServlet(remoting, "/server/*");
		ServletHolder webdav = new ServletHolder(new WebdavServlet());
		webdav.setInitParameter(SimpleWebdavServlet.INIT_PARAM_RESOURCE_PATH_PREFIX, "/repository");
		context.addServlet(webdav, "/repository/*");
		context.addServlet(new ServletHolder(new SoapServlet()), "/*");
		Server server = new Server(port);
		server.setHandler(context);
		try {
			server.start();
		} catch (Exception e) {
			server.stop();
			throw e;
		}
		servers.put(port, server);
		LOGGER.info("Serving {} on port {}", contextPath, port);
	}

	/**
	 * Stops that port only; the other ports and the repository go on.
	 */
	public synchronized void stop(int port) throws Exception {
		Server server = servers.remove(port);
		if (server != null) {
			server.stop();
			LOGGER.info("Stopped port {}", port);
		}
	}

	public synchronized void stopAll() throws Exception {
		for (Integer port : new ArrayList<>(servers.keySet())) {
			stop(port);
		}
		if (repository != null) {
			repository.shutdown();
			repository = null;
		}
	}

	private void startRepository() throws RepositoryException, IOException {
		if (System.getProperty("derby.stream.error.file") == null) {
			repositoryHome.mkdirs();
			System.setProperty("derby.stream.error.file", new File(repositoryHome, "derby.log").getPath());
		}
		config = RepositoryConfig.install(repositoryHome);
		repository = RepositoryImpl.create(config);
	}

	/**
	 * Jackrabbit core cannot delete a workspace, so the repository is shut down, the workspace's
	 * folder removed and the repository started again.
	 */
	synchronized void deleteWorkspace(Credentials credentials, String name) throws RepositoryException, IOException {
		repository.login(credentials, name).logout();
		if (name.equals(config.getDefaultWorkspaceName())
				|| name.equals(config.getSecurityConfig().getSecurityManagerConfig().getWorkspaceName())) {
			throw new AccessDeniedException("Workspace " + name + " cannot be deleted");
		}
		repository.shutdown();
		repository = null;
		try {
			FileUtils.deleteDirectory(new File(config.getWorkspacesConfigRootDir(), name));
		} finally {
			startRepository();
		}
		LOGGER.info("Deleted workspace {}", name);
	}

	/**
	 * JCR remoting; it carries out Workspace.deleteWorkspace, which the client sends as DELETE of
	 * server/&lt;workspace&gt;.
	 */
	private class RemotingServlet extends JcrRemotingServlet {

		@Override
		protected Repository getRepository() {
			return current;
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			String path = request.getPathInfo();
			if (!"DELETE".equals(request.getMethod()) || path == null || !path.matches("/[^/]+/?")) {
				super.service(request, response);
				return;
			}
			try {
				deleteWorkspace(new BasicCredentialsProvider(null).getCredentials(request), path.replace("/", ""));
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} catch (LoginException e) {
				response.setHeader("WWW-Authenticate", "Basic realm=\"Jackrabbit Webdav Server\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			} catch (NoSuchWorkspaceException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			} catch (AccessDeniedException e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			} catch (RepositoryException e) {
				LOGGER.warn("Deleting workspace failed", e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		}
	}

	private class WebdavServlet extends SimpleWebdavServlet {

		@Override
		public void init() throws ServletException {
			super.init();
			getResourceConfig().parse(new ByteArrayInputStream(RESOURCE_CONFIG.getBytes(StandardCharsets.UTF_8)));
		}

		@Override
		public Repository getRepository() {
			return current;
		}
	}

	/**
	 * CXF at /*: the WorkspaceManager endpoint, and its service list for GET of the context.
	 */
	private class SoapServlet extends CXFNonSpringServlet {

		@Override
		protected void loadBus(ServletConfig servletConfig) {
			super.loadBus(servletConfig);
			new EndpointImpl(getBus(), new WorkspaceManagerService(StubServer.this)).publish("/WorkspaceManager");
		}
	}

	/**
	 * Args are the ports; system properties stub.home and stub.context. Runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		StubServer stub = new StubServer(new File(System.getProperty("stub.home", "target/stub-repository")),
				System.getProperty("stub.context", "/FileManagerSystem"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stub.stopAll();
			} catch (Exception e) {
				LOGGER.warn("Stopping failed", e);
			}
		}));
		for (String port : args) {
			stub.start(Integer.parseInt(port));
		}
		Thread.currentThread().join();
	}
}
