/*
 * Manages client access to a set of Jackrabbit repositories used for file storage, keeping one
 * instance per configuration hash in a static map that getInstance fills. The constructor sizes a
 * fixed thread pool and then passes itself to a RepositoryManager as its
 * RepositoryManager.OneFMSActive callback. Through that callback, onAddWhite uses initWorkspace to
 * find or create a repository's current upload folder. Uploads and downloads are submitted to the
 * pool and awaited with timeouts in seconds, while getNodeToUpload moves callers to a new folder
 * once a repository's file counter passes maxFileInFolder. Admin operations either log into a
 * repository as admin or try remote workspace-manager proxies one after another, and destroy stops
 * the pool and the health checks.
 */
package vn.lansaria.fms.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.Workspace;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vn.lansaria.fms.client.loadbalancing.HealcheckConfig;
import vn.lansaria.fms.client.loadbalancing.RepositoryManager;
import vn.lansaria.fms.client.ws.WorkspaceManagerProxy;
import vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse;

public class JCRManager implements RepositoryManager.OneFMSActive {
	final static Logger LOGGER = LoggerFactory.getLogger(JCRManager.class);
	
	final static int HTTP_OK = 200;

	final static int PROCESS_TIME_OUT = 60;

	/**
	 * Fixed-size worker pool that runs the upload and download tasks; it is stopped by destroy.
	 */
	private ThreadPoolExecutor pool;

	/**
	 * Upper bound on uploads counted per folder before getNodeToUpload creates a new folder.
	 */
	private int maxFileInFolder;
	private String folderPrefix;
	private RepositoryManager repositoryManager;
	private SimpleCredentials rwCredentials;
	private String workspaceName;
	
	/**
	 * timeoutUpload and timeoutDownload are applied as seconds by uploadJCR and downloadJCR when
	 * waiting on the pool's futures.
	 */
	int timeoutUpload;
	int retryUpload;
	int timeoutDownload;
	int retryDownload;
	int timeoutSync;
	
	
	/**
	 * Static, so it is shared by every instance: it serializes instance creation in getInstance
	 * and folder rotation in getNodeToUpload across all managers.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Keyed by JCRConfig.hashCode(), so configs with equal hash codes resolve to the same manager.
	 */
	private static ConcurrentHashMap<Integer, JCRManager> instanceList = new ConcurrentHashMap<Integer, JCRManager>();

	/**
	 * Per-tName cache of the folder node and white-list key in use; getNodeUseInfo adds entries
	 * with put, and getSession(String) and updateNodeUseInfo overwrite them with replace.
	 */
	private ConcurrentHashMap<String, NodeUseInfo> nodeUseList = new ConcurrentHashMap<String, NodeUseInfo>();


	/**
	 * Hash under which this instance sits in instanceList; destroy removes the entry by this key.
	 */
	private Integer key;
	
	static {
		// Runs once at class load and points commons-logging at its LogFactoryImpl with the Log4J
		// logger, before any code in this class obtains a commons-logging log.
		System.setProperty ("org.apache.commons.logging.LogFactory", "org.apache.commons.logging.impl.LogFactoryImpl");
		System.setProperty ("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
	}

	/**
	 * Inner class, so it reads the enclosing manager's repositoryManager and workspaceName when it
	 * builds the workspace URI.
	 */
	class NodeUseInfo {
		String uri;
		Node folder;
		Integer keyOfRepoInfo;

		public NodeUseInfo(Integer keyOfRepoInfo, Node node) {
			this.keyOfRepoInfo = keyOfRepoInfo;
			this.folder = node;
			// The URI is the repository URI followed by "/repository/" and the workspace name, so
			// for repository URI U and workspace W it is "U/repository/W". getNodeUseInfo passes
			// this string to healcheck.
			this.uri = (repositoryManager.getWhiteRepositoryInfo(keyOfRepoInfo).getUri())
					.concat("/").concat("repository").concat("/").concat(workspaceName);

		}

		/**
		 * Returns this so that a call can be chained onto the constructor, as getSession(String)
		 * does.
		 */
		public NodeUseInfo setUri(String uri) {
			this.uri = uri;
			return this;
		}
		public Node getNode() {
			return folder;
		}

		public String getUri() {
			return uri;
		}
	}

	private JCRManager(JCRConfig jcrConfig, HealcheckConfig healcheckConfig) throws JCRException {

		// The same hash that getInstance uses as the map key.
		this.key = jcrConfig.hashCode();
		rwCredentials = new SimpleCredentials(jcrConfig.getUserID(), jcrConfig.getPassword().toCharArray());
		this.folderPrefix = jcrConfig.getFolderPrefix();
		this.maxFileInFolder = jcrConfig.getMaxFileInFolder();		
		workspaceName= jcrConfig.getWorkSpaceName();
		
		timeoutUpload = jcrConfig.getTimeoutUpload();
		retryUpload = jcrConfig.getRetryUpload();
		timeoutDownload = jcrConfig.getTimeoutDownload();
		retryDownload = jcrConfig.getRetryDownload();
		timeoutSync = jcrConfig.getTimeoutSync();
		int coreSize = jcrConfig.getMaxSession();
		// Core and maximum sizes are equal and the queue is unbounded, so at most maxSession tasks
		// run at once and any further tasks wait in the queue instead of being rejected.
		pool = new ThreadPoolExecutor(coreSize, coreSize, 60L,
				TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					private final AtomicLong sequence = new AtomicLong(0);
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setName("JCR Pool-thread-" + (sequence.incrementAndGet()));
						return t;
					}
				});

		// Credentials, folder prefix and workspace name are set above before this manager receives
		// this, so they are already in place if it calls onAddWhite while it starts.
		repositoryManager = new RepositoryManager(jcrConfig.getHost(), healcheckConfig, this);
		
		repositoryManager.init();
		repositoryManager.startWhiteCheck();
		repositoryManager.startBlackCheck();
	}

	private Node initWorkspace(RepositoryManager.RepositoryInfo repoInfo) throws LoginException, JCRException, RepositoryException {
		LOGGER.info("============================= INIT WORKSPACE ===================================");
		// Logs in with the read-write credentials to the configured workspace. The session is
		// closed in the finally block below.
		Session session = repoInfo.getRepository().login(rwCredentials, workspaceName);
		try {
			// The name pattern matches the root's children whose names start with folderPrefix
			// followed by the repository prefix.
			NodeIterator childNodes = session.getRootNode().getNodes(folderPrefix + repoInfo.getPrefix() + "*");
			// Fixed early baseline, so any child with a lastModified value later than it can be
			// chosen. Children that have no lastModified are skipped.
			Calendar nodeModifier = new GregorianCalendar(1900, 10, 11);
			Node nodeToUse = null;
			String folderName = null;
			while (childNodes.hasNext()) {
				Node nd = (Node) childNodes.next();
				Calendar ndModifier = JcrUtils.getLastModified(nd);
				LOGGER.info("Node: " + nd.getName() + " " + nd.getPath()+ " modifier at: " + ndModifier);

				// Keeps the child with the latest lastModified; when two children share a time,
				// the one found first stays.
				if (ndModifier != null && ndModifier.after(nodeModifier)) {
					nodeToUse = nd;
					nodeModifier = ndModifier;
				}
			}
			AtomicLong counterFile;
			if (nodeToUse != null) {
				folderName = nodeToUse.getName();
				// An existing folder resumes with its current child count. A new folder starts at
				// 0.
				counterFile = new AtomicLong(nodeToUse.getNodes().getSize());
			} else {
				// The random UUID suffix keeps the new folder name distinct from the existing
				// folders that match the same prefix pattern.
				String nodeName = folderPrefix + repoInfo.getPrefix()+ UUID.randomUUID().toString();
				LOGGER.info("Add Node with name .... " + nodeName);
				Node wsNode = session.getRootNode();
				nodeToUse = wsNode.addNode(nodeName, "nt:unstructured");
				Calendar now = Calendar.getInstance();
				// The expanded name of jcr:lastModified, set so that a later scan in initWorkspace
				// can pick this folder as the newest.
				nodeToUse.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", now);
				wsNode.getSession().save();
				folderName = nodeName;
				counterFile = new AtomicLong(0);
			}

			// The counter and folder name stored here are what isCreateNewFolder and
			// getNodeToUpload compare against maxFileInFolder.
			repoInfo.setCounterFile(counterFile);
			repoInfo.setFolderName(folderName);

			return nodeToUse;
		} finally {
			session.logout();
		}
	}
		
		
		
	public static JCRManager getInstance(JCRConfig jcrConfig, HealcheckConfig healcheckConfig) throws JCRException {
		// Double-checked creation: a lock-free lookup first, then a second check under the static
		// lock so that two threads with the same config cannot both build a manager.
		Integer key = jcrConfig.hashCode();
		if (instanceList.containsKey(key)) {
			return instanceList.get(key);
		} 
		lock.lock();
		if(instanceList.containsKey(key)) {
			// This early return releases the lock itself, because it comes before the try whose
			// finally would otherwise unlock.
			lock.unlock();
			return instanceList.get(key);
		}
			
		JCRManager instance = null;		
		try {
			// If the constructor throws, nothing is put into the map and the exception reaches the
			// caller after the lock is released.
			instance = new JCRManager(jcrConfig, healcheckConfig);
			instanceList.put(key, instance);
		} catch (JCRException e) {
			throw e;
		} finally {
			lock.unlock();
		}
		return instance;
	}
	
	/**
	 * Logs in as "admin" with the given password and creates a workspace on whichever repository
	 * the health-checked manager currently returns. Any RepositoryException is wrapped with
	 * CREATE_WORKSPACE_ERROR.
	 */
	public boolean createWorkspace(String adminPsw, String workspaceName) throws JCRException {
		try {
			Repository repository = null;
			if ( repositoryManager != null) {
				repository= repositoryManager.getRepository();
			}
			
			if (repository == null) {
				throw new JCRException("No repository is avaiable");
			}
			
			SimpleCredentials admin = new SimpleCredentials("admin", adminPsw.toCharArray());
	        // login without a workspace name opens the repository's default workspace, and the new
	        // workspace is created from that session.
	        Session session = repository.login(admin);
			try {
				Workspace ws = session.getWorkspace();
				ws.createWorkspace(workspaceName);
			} finally {
				session.logout();
			}
	        return true;
		} catch (RepositoryException e) {
			LOGGER.error("Error when create workspace, caused by: {}", e.getMessage());
			throw new JCRException(JCRException.CREATE_WORKSPACE_ERROR, " An error occurs when crate workspace, caused by " + e.getClass().getName() 
					+ ": " + e.getMessage(), e);
		}		
	}
	
	/**
	 * Same as the instance method, but it resolves the repository from the given URLs, so no
	 * manager instance is needed.
	 */
	public static boolean createWorkspace(String urls, String adminPsw, String workspaceName) throws JCRException {
		try {
			Repository repository = RepositoryManager.getRepository(urls);
			
			if (repository == null) {
				throw new JCRException("No repository is avaiable");
			}
			
			SimpleCredentials admin = new SimpleCredentials("admin", adminPsw.toCharArray());
	        Session session = repository.login(admin);
			try {
				Workspace ws = session.getWorkspace();
				ws.createWorkspace(workspaceName);
			} finally {
				session.logout();
			}
	        return true;
		} catch (RepositoryException e) {
			LOGGER.error("Error when create workspace, caused by ", e);
			throw new JCRException(JCRException.CREATE_WORKSPACE_ERROR, " An error occurs when crate workspace, caused by " + e.getClass().getName() 
					+ ": " + e.getMessage(), e);
		}		
	}
	
	/**
	 * Mirror of createWorkspace that removes the named workspace. Failures are wrapped with
	 * DELETE_WORKSPACE_ERROR.
	 */
	public boolean deleteWorkspace(String adminPsw, String workspaceName) throws JCRException {
		try {
			Repository repository = null;
			if ( repositoryManager != null) {
				repository= repositoryManager.getRepository();
			}
			
			if (repository == null) {
				throw new JCRException("No repository is avaiable");
			}
			
			SimpleCredentials admin = new SimpleCredentials("admin", adminPsw.toCharArray());
	        Session session = repository.login(admin);
			try {
				Workspace ws = session.getWorkspace();
				ws.deleteWorkspace(workspaceName);
			} finally {
				session.logout();
			}
	        return true;
		} catch (RepositoryException e) {
			LOGGER.error("Error when delete workspace, caused by: {}", e.getMessage());
			throw new JCRException(JCRException.DELETE_WORKSPACE_ERROR, " An error occurs when delete workspace, caused by " + e.getClass().getName() 
					+ ": " + e.getMessage(), e);
		}		
	}
	
	
	/**
	 * Tries the white-listed proxies in order and returns the first reply. It returns null if the
	 * list is empty or every call throws RemoteException.
	 */
	public String hello() throws JCRException {
		String response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for(WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.hello("Tester");
					return response;
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice hello with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}	
			return response;
		} catch (JCRException e) {
			LOGGER.error("Error get hello, caused by: {}", e.getMessage());
			throw e;
		}					
	}

	
	/**
	 * Changes the admin user's password in the "default" workspace through the first proxy that
	 * answers without a RemoteException.
	 */
	public boolean changePasswordAdmin(String oldPsw, String newPsw) throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for(WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.changePassword("default", "admin", oldPsw, "admin", newPsw);
					break;					
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when change password-admin, caused by: {}", e.getMessage());
			throw e;
		}	
		// null means that no proxy answered; this yields false, not an exception. A reply with any
		// code other than 200 raises CHANGE_PSW_ERROR with the server's message.
		if (response == null)
			return false;

		if (response.getResponseCode() == HTTP_OK) {
			return true;
		}
		throw new JCRException(JCRException.CHANGE_PSW_ERROR, " Error when change password-admin, caused by: " + response.getResponseMsg());
	}
	
	/**
	 * Static form that builds its proxy list from the given URLs rather than from this manager's
	 * white list.
	 */
	public static boolean changePasswordAdmin(String urls, String oldPsw, String newPsw) throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = RepositoryManager.getWhiteWorkspaceManagerProxy(urls);
			for(WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.changePassword("default", "admin", oldPsw, "admin", newPsw);
					break;					
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when change password-admin, caused by: {}", e.getMessage());
			throw e;
		}	
		if (response == null)
			return false;

		if (response.getResponseCode() == HTTP_OK) {
			return true;
		}
		throw new JCRException(JCRException.CHANGE_PSW_ERROR, " Error when change password-admin, caused by: " + response.getResponseMsg());
	}


	/**
	 * Same flow as changePasswordAdmin, but with the caller's workspace, login and target user.
	 */
	public boolean changePasswordForWorkspace(String workspace, String loginId, String loginPsw, String userId,
			String newPsw) throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for(WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.changePassword(workspace, loginId, loginPsw, userId, newPsw);
					break;					
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when change password, caused by: {}", e.getMessage());
			throw e;
		}	
		if (response == null)
			return false;

		if (response.getResponseCode() == HTTP_OK) {
			return true;
		}
		throw new JCRException(JCRException.CHANGE_PSW_ERROR, " Error when change password, caused by: " + response.getResponseMsg());
	}

	/**
	 * Unlike the password methods, this loop has no break, so every white-listed proxy is called.
	 * The reply from the last proxy that did not throw decides the result.
	 */
	public boolean addAcceptedIPForUser(String workspace, String loginId, String loginPsw, String userId, String[] acceptedIps) throws JCRException, MalformedURLException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for(WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.addAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIps);					
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when add accepted-ip, caused by: {}", e.getMessage());
			throw e;
		}	
		if (response == null)
			return false;

		if (response.getResponseCode() == HTTP_OK) {
			return true;
		}
		// Error code 5 is passed as a literal instead of a named JCRException constant.
		throw new JCRException(5, " Error when add accepted-ip, caused by: " + response.getResponseMsg());
	}
	
	/**
	 * Static form of addAcceptedIPForUser that builds its proxy list from the given URLs.
	 */
	public static boolean addAcceptedIPForUser(String urls, String workspace, String loginId, String loginPsw, String userId, String[] acceptedIps) throws JCRException, MalformedURLException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = RepositoryManager.getWhiteWorkspaceManagerProxy(urls);
			for(WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.addAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIps);					
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when add accepted-ip, caused by: {}", e.getMessage());
			throw e;
		}	
		if (response == null)
			return false;

		if (response.getResponseCode() == HTTP_OK) {
			return true;
		}
		throw new JCRException(5, " Error when add accepted-ip, caused by: " + response.getResponseMsg());
	}

	/**
	 * Replaces the user's accepted IP list on every white-listed proxy. As in
	 * addAcceptedIPForUser, the last reply that did not throw decides the result.
	 */
	public boolean replaceAcceptedIPForUser(String workspace, String loginId, String loginPsw, String userId, String[] acceptedIps) throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for(WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.replaceAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIps);					
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when replace accepted-ip, caused by: {}", e.getMessage());
			throw e;
		}	
		if (response == null)
			return false;

		if (response.getResponseCode() == HTTP_OK) {
			return true;
		}
		throw new JCRException(5, " Error when replace accepted-ip, caused by: " + response.getResponseMsg());
	}

	/**
	 * Opens a new read-write session on the repository chosen by repositoryManager, and the caller
	 * must log it out. deleteJCR and createUser use this method.
	 */
	public Session getSession() throws JCRException, LoginException, RepositoryException {
		return repositoryManager.getRepositoryInfo().getRepository().login(rwCredentials, workspaceName);
	}

	
	/**
	 * Expects an entry for tName to be cached already; a missing entry fails on the keyOfRepoInfo
	 * access.
	 */
	Session getSession(String tName) throws LoginException, RepositoryException, JCRException {
		NodeUseInfo nodeUseInfo = nodeUseList.get(tName);
		RepositoryManager.RepositoryInfo oldRepoInfo = repositoryManager.getWhiteRepositoryInfo(nodeUseInfo.keyOfRepoInfo);
		// The cached folder's own session is reused only while its repository is still
		// white-listed and its URI passes healcheck.
		if (oldRepoInfo != null && repositoryManager.healcheck(oldRepoInfo.getUri())) {
			return nodeUseInfo.folder.getSession();			
		}

		// Otherwise another white-listed repository is chosen and its current folder node is used.
		Integer keyUse = repositoryManager.getKeyWhiteRepositoryInfo();
		RepositoryManager.RepositoryInfo repoUse = repositoryManager.getWhiteRepositoryInfo(keyUse);
		Node nodeUse = repoUse.getNodeUse(rwCredentials, workspaceName);


		String uri = repoUse.getUri().concat("/").concat("repository").concat("/").concat(workspaceName);
		
		NodeUseInfo newNodeUseInfo = new NodeUseInfo(keyUse, nodeUse).setUri(uri);
		// replace changes only an existing mapping, which the lookup above requires anyway.
		nodeUseList.replace(tName, newNodeUseInfo);
		return nodeUse.getSession();
	}

	User createUser(String username, String password) throws Exception {
		Session session = getSession();
		// The cast requires a Jackrabbit session, since user management comes from
		// JackrabbitSession.getUserManager.
		JackrabbitSession jsession = (JackrabbitSession) session;
		UserManager userManager = jsession.getUserManager();
		User user = userManager.createUser(username,  password);
		session.save();
		return user;
	}

	/**
	 * Removes the parent of the node with the given identifier, not the node itself, and then
	 * saves and logs out.
	 */
	public boolean deleteJCR(String uuid) throws JCRException, RepositoryException {
		Session session = getSession();     	
		try {
			Node obj = session.getNodeByIdentifier(uuid);
			String path = obj.getPath();
			// Cuts the path at its last slash, so for a node at /A/B/C the item /A/B is removed
			// together with everything under it.
			session.removeItem(path.substring(0, path.lastIndexOf("/")));
			session.save();
			return true;
		} catch (RepositoryException e) {
			LOGGER.warn("==> FAIL to get file with uuid {}, refresh to load, caused by ", uuid, e);
			throw e;
		} finally {
			session.logout();
		}
	}
	
	/**
	 * Runs a download task on the pool and waits at most timeoutDownload seconds. An interrupt, a
	 * task failure or a timeout is wrapped with DOWNLOAD_FILE_ERROR.
	 */
	public JCRFile downloadJCR(String uuid) throws JCRException  {
		Future<JCRFile> dowload;		
		try {
			JCRDowloadTask jcrDowloadTask = new JCRDowloadTask(this, uuid);
			dowload = pool.submit(jcrDowloadTask);
			JCRFile response = dowload.get(timeoutDownload, TimeUnit.SECONDS);
			// The returned file is stamped with this manager's folder prefix before it is handed
			// back.
			response.setFolderPrefix(folderPrefix);
						
			LOGGER.info("Download is successful, folder [{}], file [{}] uuid [{}]", response.getFolderName() , response.getFileName(), response.getUuid());
			return response;
			
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LOGGER.error("Fail to download file, caused by ", e);
			throw new JCRException(JCRException.DOWNLOAD_FILE_ERROR, e.getMessage(), e);
		}		
	}
	
	public static InputStream downloadFileWithFullPath(String filePath, String user, String psw) throws JCRException  {
		try {

			// filePath must contain a slash; with none, substring(0, -1) throws
			// StringIndexOutOfBoundsException, which the IOException catch does not wrap.
			int lastSlash = filePath.lastIndexOf('/');
			
			// Only the last path segment is encoded. URLEncoder writes a space as '+', so
			// replacing '+' with %20 gives path encoding: "dir/a b.txt" becomes "dir/a%20b.txt". A
			// literal '+' was already encoded as %2B, so the replace leaves it alone.
			String sUrl = filePath.substring(0, lastSlash) + 
					"/" + URLEncoder.encode(filePath.substring(lastSlash+ 1), StandardCharsets.UTF_8.toString())
					.replace("+", "%20");
		
			URL url = new URL(sUrl);

			String passwdstring = user.concat(":").concat(psw);

			// Builds an HTTP Basic Authorization value from "user:psw", with the bytes taken in
			// the platform default charset.
			String encoding = Base64.getEncoder().encodeToString(passwdstring.getBytes());

			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setUseCaches(false);
			uc.setAllowUserInteraction(false);
			uc.setDoOutput(true);
			uc.setRequestMethod("GET");
			uc.setRequestProperty("Authorization", "Basic " + encoding);


			// The caller owns the returned stream and has to close it. An HTTP error status shows
			// up as an IOException from getInputStream.
			return uc.getInputStream();
		} catch (IOException  e) {
			LOGGER.error("Fail to download file, caused by ", e);
			throw new JCRException(JCRException.DOWNLOAD_FILE_ERROR, e.getMessage(), e);
		}		
	}
	
	/**
	 * Runs an upload task on the pool and waits at most timeoutUpload seconds for it.
	 */
	public JCRFile uploadJCR(JCRFile jcrFile) throws JCRException {
		Future<JCRFile> upload = null;
		try {
			JCRUploadTask jcrUploadTask = new JCRUploadTask(this, jcrFile);
			upload = pool.submit(jcrUploadTask);
			JCRFile response = upload.get(timeoutUpload, TimeUnit.SECONDS);
			response.setFolderPrefix(folderPrefix);
			return response;
			
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// For an ExecutionException the cause is the task's own failure, so that cause is
			// logged and wrapped in preference to the wrapper.
			Throwable th = e.getCause();
			LOGGER.error("Fail to upload file, caused by ", th != null ? th: e);
			if (upload != null)
				upload.cancel(true);
			if (th != null) {
				throw new JCRException(JCRException.UPLOAD_FILE_ERROR, th);
			}
			throw new JCRException(JCRException.UPLOAD_FILE_ERROR, e);
		}
	}

	public Node getJCRFile(String filePath) throws JCRException {

		try {
			RepositoryManager.RepositoryInfo repoInfo =repositoryManager.getRepositoryInfo();
			
			// The session opened here is not logged out, so the returned node stays usable; it can
			// be reached through node.getSession().
			Node node = repoInfo.getRepository().login(rwCredentials, workspaceName).getNode(filePath);
			Iterator<Property> props = JcrUtils.getProperties(node).iterator();
			while (props.hasNext()) {
				Property prop = props.next();
				// jcr:data is skipped because it holds the binary content.
				// A multi-valued property, such as jcr:mixinTypes, is logged value by value.
				if (!prop.getName().equals("jcr:data")) {
					String line = prop.getName() + ":";
					for (Value value : prop.isMultiple() ? prop.getValues() : new Value[] { prop.getValue() })
						line += " " + value.getString();
					LOGGER.info(line);
				}
			}
			
			return node;
		} catch (IllegalStateException | RepositoryException e) {
			LOGGER.error("Fail to upload file, caused by ", e);
			throw new JCRException(JCRException.UPLOAD_FILE_ERROR, e);
		}	
	}

	/**
	 * Every call with a known folder increments the counter. With maxFileInFolder = 3, a counter
	 * at 3 becomes 4 > 3, which asks for a new folder.
	 */
	private boolean isCreateNewFolder(String folderName, AtomicLong counterFile) throws RepositoryException {		
		return folderName == null || counterFile.incrementAndGet() > maxFileInFolder;
	}
	
	private NodeUseInfo getNodeUseInfo(String tName) throws JCRException, PathNotFoundException, LoginException, NoSuchWorkspaceException, RepositoryException {
		NodeUseInfo response = nodeUseList.get(tName);
		// A cached entry is reused only while its repository is white-listed and its uri passes
		// healcheck. Otherwise a white-listed repository is chosen and the cache entry is
		// overwritten.
		if (response != null && repositoryManager.getWhiteRepositoryInfo(response.keyOfRepoInfo) != null
				&& repositoryManager.healcheck(response.uri)) {
			return response;
		} 
		
		Integer index = repositoryManager.getKeyWhiteRepositoryInfo();
		RepositoryManager.RepositoryInfo info = repositoryManager.getWhiteRepositoryInfo(index);
		Node node;
		try {
			node = info.getNodeUse(rwCredentials, workspaceName);
		} catch (PathNotFoundException e) {
			// A PathNotFoundException on the first attempt gets one retry; a second failure goes
			// to the caller.
			node = info.getNodeUse(rwCredentials, workspaceName);
		}
		
		NodeUseInfo nodeInfo = new NodeUseInfo(index, node);		
		// put overwrites any stale entry for tName with the newly chosen repository and folder.
		nodeUseList.put(tName, nodeInfo);
		
		return nodeInfo;
	}
	
	/**
	 * Changes the cached entry in place, so replace maps tName to the same object and returns it.
	 */
	private NodeUseInfo updateNodeUseInfo(String tName, Node folder) {
		NodeUseInfo nodeInfo = nodeUseList.get(tName);
		nodeInfo.folder = folder;
		return nodeUseList.replace(tName, nodeInfo);
	}

	/**
	 * Synchronized on this manager so that the null check and the counter increment happen as one
	 * step for each call. Each call counts one upload; with maxFileInFolder = 100, a counter at 99
	 * gives 100 (keep the folder), while 100 gives 101 (new folder).
	 */
	private synchronized boolean isCreateNewFolder(RepositoryManager.RepositoryInfo value) {
		return value.getFolderName() == null || value.incrementAndGetCounterFile() > maxFileInFolder;
	}

	NodeUseInfo getNodeToUpload(String tName) throws Exception {
		// Gets the cached or reselected repository and folder for tName, then checks that
		// repository's counter.
		NodeUseInfo response = getNodeUseInfo(tName);
		RepositoryManager.RepositoryInfo repo = repositoryManager.getWhiteRepositoryInfo(response.keyOfRepoInfo);

		if (!isCreateNewFolder(repo)) {
			return response;
		} 

		lock.lock();
		try {
			// Re-checked under the lock: if another thread has already rotated the folder, its
			// counter was reset to 1, so this caller reuses the repository's current folder
			// instead of creating another one.
			if (repo.getCounterFile() < maxFileInFolder) {
				response.folder = repo.getNodeUse(rwCredentials,workspaceName);
				return response;				
			} 
			Node root = repo.getRepository().login(rwCredentials, workspaceName).getRootNode();
			// Same naming scheme as initWorkspace, so the next scan of this repository's folders
			// also matches the new folder.
			String nodeName = folderPrefix + repo.getPrefix()+ java.util.UUID.randomUUID().toString();
			LOGGER.info("+==>URI {} Create folder {}", repo.getUri(), nodeName);
			Node nodeUseNew = root.addNode(nodeName, "nt:unstructured");
			Calendar now = Calendar.getInstance();
			nodeUseNew.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", now);
			root.getSession().save();

			repo.setFolderName(nodeName);
			// Starts at 1 because the upload that triggered the rotation is the first file in the
			// new folder.
			repo.setCounterFile(1L);

			response.folder = nodeUseNew;
			return response;
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			lock.unlock();
		}
	}

	public void destroy() {
		// The pool is shut down and awaited first; after that the instance leaves the map and the
		// health checks stop.
		FMSUtils.awaitTerminationAfterShutdown(pool);
		instanceList.remove(key);
		repositoryManager.shutdown();
	}
	
	public static void destroyAllJCR() {
		// destroy removes entries from instanceList during this forEach, which ConcurrentHashMap
		// tolerates because its iteration is weakly consistent.
		instanceList.forEach((k, v) -> {
			v.destroy();
		});
	}

	@Override
	public void onAddWhite(RepositoryManager.RepositoryInfo rpInfo) throws LoginException, JCRException, RepositoryException {
		LOGGER.info("===> Prepare-add white-list with uri {}" , rpInfo.getUri());
		String folderName = rpInfo.getFolderName();
		if (folderName == null) {
			initWorkspace(rpInfo);
		}
	}

}
