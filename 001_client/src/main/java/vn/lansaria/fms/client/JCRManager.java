/*
 * Keeps one manager per configuration in a static cache, each owning a fixed-size thread pool that
 * runs upload and download tasks under timeouts and a RepositoryManager that health-checks
 * repositories and calls back onAddWhite when one joins its white list. Uploads are spread over
 * folders under the workspace root, named from the folder prefix, the repository prefix and a
 * UUID, and a folder is replaced once its file counter passes maxFileInFolder. Per-key NodeUseInfo
 * entries remember which repository and folder a caller writes to until that repository fails its
 * health check. Workspace creation and deletion use an admin JCR login, while password and
 * accepted-IP changes go through the web-service proxies of white-listed repositories; static
 * variants take a URL string and need no instance. Callers obtain a manager with getInstance and
 * release it with destroy.
 */
package vn.lansaria.fms.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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
import vn.lansaria.fms.client.loadbalancing.RepositoryManager.OneFMSActive;
import vn.lansaria.fms.client.loadbalancing.RepositoryManager.RepositoryInfo;
import vn.lansaria.fms.client.ws.WorkspaceManagerProxy;
import vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse;

/**
 * Uploads, downloads and manages files and workspaces in JCR repositories.
 */
public class JCRManager implements OneFMSActive {

	final static Logger LOGGER = LoggerFactory.getLogger(JCRManager.class);
	/**
	 * Compared with the response code of web-service replies; only this code counts as success.
	 */
	final static int HTTP_OK = 200;
	final static int PROCESS_TIME_OUT = 60;

	static {
		// Set once when the class loads, so libraries that log through Apache Commons Logging use
		// the named factory and the Log4J logger.
		System.setProperty("org.apache.commons.logging.LogFactory","org.apache.commons.logging.impl.LogFactoryImpl");
		System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.Log4JLogger");
	}
	/**
	 * Core and maximum size are both maxSession, and the queue is unbounded, so extra tasks wait
	 * in the queue instead of being rejected.
	 */
	private ThreadPoolExecutor pool;
	private int maxFileInFolder;
	private String folderPrefix;
	private RepositoryManager repositoryManager;
	private SimpleCredentials rwCredentials;
	private String workspaceName;
	/**
	 * timeoutUpload and timeoutDownload are in seconds, as uploadJCR and downloadJCR wait on their
	 * futures with TimeUnit.SECONDS.
	 */
	int timeoutUpload, retryUpload, timeoutDownload, retryDownload, timeoutSync;

	/**
	 * Static, so it is shared by every instance: it serialises instance creation in getInstance
	 * and folder creation in getNodeToUpload.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * Keyed by JCRConfig.hashCode(), so configs with equal hash codes share one manager.
	 */
	private static ConcurrentHashMap<Integer, JCRManager> instanceList = new ConcurrentHashMap<>();
	/**
	 * Maps a caller key tName to the repository and folder that caller currently uses; filled by
	 * getNodeUseInfo and replaced by getSession(tName).
	 */
	private ConcurrentHashMap<String, NodeUseInfo> nodeUseList = new ConcurrentHashMap<>();
	private Integer key;

	/**
	 * Cached choice for one key: the folder node, the white-list key of its repository, and the
	 * workspace URI that getNodeUseInfo passes to the health check.
	 */
	class NodeUseInfo {
		String uri;
		javax.jcr.Node folder;
		Integer keyOfRepoInfo;

		public NodeUseInfo(Integer keyOfRepoInfo, Node node) {
			this.keyOfRepoInfo = keyOfRepoInfo;
			folder = node;
			// For a repository URI U and workspace "docs", the URI becomes "U/repository/docs".
			uri = repositoryManager.getWhiteRepositoryInfo(keyOfRepoInfo).getUri().concat("/").concat("repository")
					.concat("/").concat(workspaceName);
		}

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
		key = jcrConfig.hashCode();
		rwCredentials = new SimpleCredentials(jcrConfig.getUserID(), jcrConfig.getPassword().toCharArray());
		folderPrefix = jcrConfig.getFolderPrefix();
		maxFileInFolder = jcrConfig.getMaxFileInFolder();
		workspaceName = jcrConfig.getWorkSpaceName();
		timeoutUpload = jcrConfig.getTimeoutUpload();
		retryUpload = jcrConfig.getRetryUpload();
		timeoutDownload = jcrConfig.getTimeoutDownload();
		retryDownload = jcrConfig.getRetryDownload();
		timeoutSync = jcrConfig.getTimeoutSync();
		int coreSize = jcrConfig.getMaxSession();
		// Core threads do not time out by default, so the 60-minute keep-alive has no effect while
		// core and maximum sizes are equal.
		pool = new ThreadPoolExecutor(coreSize, coreSize, 60, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			private AtomicLong sequence = new AtomicLong(0);

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				// Threads are numbered from 1 in creation order, giving names like "JCR
				// Pool-thread-1".
				String tName = new StringBuilder("JCR Pool-thread-").append(sequence.incrementAndGet()).toString();
				t.setName(tName);
				return t;
			}
		});

		// Passes this as the OneFMSActive listener, so white-list additions come back through
		// onAddWhite; init runs before the two check loops start.
		repositoryManager = new RepositoryManager(jcrConfig.getHost(), healcheckConfig, this);
		repositoryManager.init();
		repositoryManager.startWhiteCheck();
		repositoryManager.startBlackCheck();
	}

	/**
	 * Finds or creates the upload folder of one repository and stores its name and file counter in
	 * repoInfo; the session is closed before returning.
	 */
	private Node initWorkspace(RepositoryInfo repoInfo)
			throws LoginException, JCRException, RepositoryException {
		LOGGER.info("============================= INIT WORKSPACE ===================================");
		Session session = repoInfo.getRepository().login(rwCredentials, workspaceName);
		try {
			NodeIterator childNodes = session.getRootNode()
					.getNodes(new StringBuilder(String.valueOf(folderPrefix)).append(repoInfo.getPrefix()).append("*").toString());
			// An early baseline, so any child with a last-modified date beats it and the loop
			// keeps the most recently modified folder.
			Calendar nodeModifier = new GregorianCalendar(1900, 10, 11);
			Node nodeToUse = null;
			String folderName = null;
			while (childNodes.hasNext()) {
				Node nd = (Node) childNodes.next();
				Calendar ndModifier = JcrUtils.getLastModified(nd);
				LOGGER.info(new StringBuilder("Node: ").append(nd.getName()).append(" ").append(nd.getPath())
						.append(" modifier at: ").append(ndModifier).toString());
				// Children without a last-modified date are never chosen.
				if (ndModifier != null && ndModifier.after(nodeModifier)) {
					nodeToUse = nd;
					nodeModifier = ndModifier;
				}
			}
			AtomicLong counterFile;
			if (nodeToUse != null) {
				folderName = nodeToUse.getName();
				// The counter resumes from the number of children already in the chosen folder.
				counterFile = new AtomicLong(nodeToUse.getNodes().getSize());
			} else {
				String nodeName = new StringBuilder(String.valueOf(folderPrefix)).append(repoInfo.getPrefix())
						.append(UUID.randomUUID().toString()).toString();
				LOGGER.info(new StringBuilder("Add Node with name .... ").append(nodeName).toString());
				Node wsNode = session.getRootNode();
				nodeToUse = wsNode.addNode(nodeName, "nt:unstructured");
				Calendar now = Calendar.getInstance();
				// The expanded-name form of jcr:lastModified, so later scans can rank this folder
				// by date.
				nodeToUse.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", now);
				// Saved at once so the new folder persists before the session is logged out below.
				wsNode.getSession().save();
				folderName = nodeName;
				counterFile = new AtomicLong(0);
			}
			repoInfo.setCounterFile(counterFile);
			repoInfo.setFolderName(folderName);
			return nodeToUse;
		} finally {
			session.logout();
		}
	}

	/**
	 * Double-checked lookup: the unlocked check serves the common case, and the second check under
	 * the lock stops two threads from building managers for the same key.
	 */
	public static JCRManager getInstance(JCRConfig jcrConfig, HealcheckConfig healcheckConfig) throws JCRException {
		Integer key = jcrConfig.hashCode();
		if (instanceList.containsKey(key))
			return instanceList.get(key);
		lock.lock();
		if (instanceList.containsKey(key)) {
			// Early return path, so the lock is released here rather than by the finally block
			// below.
			lock.unlock();
			return instanceList.get(key);
		}
		JCRManager instance = null;
		try {
			instance = new JCRManager(jcrConfig, healcheckConfig);
			// Cached only after construction succeeds; a JCRException leaves nothing cached, so
			// the next call tries again.
			instanceList.put(key, instance);
		} catch (JCRException e) {
			throw e;
		} finally {
			lock.unlock();
		}
		return instance;
	}
	/**
	 * Logs in as "admin" with the given password on the repository the manager currently picks and
	 * creates the workspace from that session; the session is always logged out.
	 */
	public boolean createWorkspace(String adminPsw, String workspaceName) throws JCRException {
		try {
			Repository repository = null;
			if (repositoryManager != null) {
				repository = repositoryManager.getRepository();
			}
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
			LOGGER.error("Error when create workspace, caused by: {}", e.getMessage());
			throw new JCRException(
					JCRException.CREATE_WORKSPACE_ERROR,
					new StringBuilder(" An error occurs when crate workspace, caused by ")
							.append(e.getClass().getName()).append(": ").append(e.getMessage()).toString(),
					e);
		}

	}

	/**
	 * Same as the instance method, but resolves the repository from the URL string, so it works
	 * without a manager.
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
			throw new JCRException(
					JCRException.CREATE_WORKSPACE_ERROR,
					new StringBuilder(" An error occurs when crate workspace, caused by ")
							.append(e.getClass().getName()).append(": ").append(e.getMessage()).toString(),
					e);
		}

	}

	/**
	 * Mirror of createWorkspace that removes the named workspace through an admin session.
	 */
	public boolean deleteWorkspace(String adminPsw, String workspaceName) throws JCRException {
		try {
			Repository repository = null;
			if (repositoryManager != null) {
				repository = repositoryManager.getRepository();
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
			throw new JCRException(
					JCRException.DELETE_WORKSPACE_ERROR,
					new StringBuilder(" An error occurs when delete workspace, caused by ")
							.append(e.getClass().getName()).append(": ").append(e.getMessage()).toString(),
					e);
		}
	}

	public String hello() throws JCRException {
		String response = null;
		try {
			// Tries the white-listed proxies in order and stops at the first that answers; a
			// RemoteException is logged and the next proxy is tried.
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for (WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.hello("Alice");
					break;
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice hello with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error get hello, caused by: {}", e.getMessage());
			throw e;
		}
		// Null when the list is empty or every proxy failed.
		return response;
	}

	/**
	 * Changes the admin password in the "default" workspace through the first proxy that answers.
	 */
	public boolean changePasswordAdmin(String oldPsw, String newPsw) throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for (WorkspaceManagerProxy ws : wsList) {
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
		// False means no proxy answered; a reply other than HTTP_OK throws CHANGE_PSW_ERROR
		// carrying the reply message.
		if (response == null) {
			return false;
		} else if (response.getResponseCode() == HTTP_OK)
			return true;
		throw new JCRException(JCRException.CHANGE_PSW_ERROR,
				new StringBuilder(" Error when change password-admin, caused by: ").append(response.getResponseMsg()).toString());
	}

	/**
	 * Static variant that builds the proxy list from the URL string instead of this manager's
	 * white list.
	 */
	public static boolean changePasswordAdmin(String urls, String oldPsw, String newPsw) throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = RepositoryManager.getWhiteWorkspaceManagerProxy(urls);
			for (WorkspaceManagerProxy ws : wsList) {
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
		if (response == null) {
			return false;
		} else if (response.getResponseCode() == HTTP_OK)
			return true;
		throw new JCRException(JCRException.CHANGE_PSW_ERROR,
				new StringBuilder(" Error when change password-admin, caused by: ").append(response.getResponseMsg()).toString());
	}

	/**
	 * Same flow as changePasswordAdmin, but for any workspace, login and target user.
	 */
	public boolean changePasswordForWorkspace(String workspace, String loginId, String loginPsw, String userId, String newPsw)
			throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for (WorkspaceManagerProxy ws : wsList) {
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
		if (response == null) {
			return false;
		} else if (response.getResponseCode() == HTTP_OK)
			return true;
		throw new JCRException(JCRException.CHANGE_PSW_ERROR,
				new StringBuilder(" Error when change password, caused by: ").append(response.getResponseMsg()).toString());
	}

	public boolean addAcceptedIPForUser(String workspace, String loginId, String loginPsw, String userId,
			String[] acceptedIps) throws JCRException, MalformedURLException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			// This loop has no break, so every white-listed proxy is called and the result
			// reflects the last proxy that answered.
			for (WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.addAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIps);
					// TODO : neu call ok tren 1 se` dung luon?
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when add accepted-ip, caused by: {}", e.getMessage());
			throw e;
		}
		if (response == null) {
			return false;
		} else if (response.getResponseCode() == HTTP_OK)
			return true;
		// Uses error code 5 for a reply other than HTTP_OK.
		throw new JCRException(5,
				new StringBuilder(" Error when add accepted-ip, caused by: ").append(response.getResponseMsg()).toString());
	}

	/**
	 * Static variant over a URL string; like the instance method it calls every proxy.
	 */
	public static boolean addAcceptedIPForUser(String urls, String workspace, String loginId, String loginPsw, String userId,
			String[] acceptedIps) throws JCRException, MalformedURLException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = RepositoryManager.getWhiteWorkspaceManagerProxy(urls);
			for (WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.addAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIps);
					// TODO : neu call ok tren 1 se` dung luon?
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when add accepted-ip, caused by: {}", e.getMessage());
			throw e;
		}
		if (response == null) {
			return false;
		} else if (response.getResponseCode() == HTTP_OK)
			return true;
		throw new JCRException(5,
				new StringBuilder(" Error when add accepted-ip, caused by: ").append(response.getResponseMsg()).toString());
	}

	/**
	 * Same flow as addAcceptedIPForUser, but replaces the user's accepted IPs instead of adding to
	 * them.
	 */
	public boolean replaceAcceptedIPForUser(String workspace, String loginId, String loginPsw, String userId,
			String[] acceptedIps) throws JCRException {
		WsWorkspaceManagerResponse response = null;
		try {
			List<WorkspaceManagerProxy> wsList = repositoryManager.getWhiteWorkspaceManagerProxy();
			for (WorkspaceManagerProxy ws : wsList) {
				try {
					response = ws.replaceAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIps);
					// TODO : neu call ok tren 1 se` dung luon?
				} catch (RemoteException e) {
					e.printStackTrace();
					LOGGER.error("Error call webservice with uri {}, caused by: {}", ws.getEndpoint(), e.getMessage());
				}
			}
		} catch (JCRException e) {
			LOGGER.error("Error when replace accepted-ip, caused by: {}", e.getMessage());
			throw e;
		}
		if (response == null) {
			return false;
		} else if (response.getResponseCode() == HTTP_OK)
			return true;
		throw new JCRException(5,
				new StringBuilder(" Error when replace accepted-ip, caused by: ").append(response.getResponseMsg()).toString());
	}

	Session getSession() throws JCRException, LoginException, RepositoryException {
		// Opens a new read-write session on the repository the manager currently picks; the caller
		// must log it out.
		return repositoryManager.getRepositoryInfo().getRepository().login(rwCredentials, workspaceName);
	}

	/**
	 * Requires an entry for tName in nodeUseList; without one, reading its key throws
	 * NullPointerException.
	 */
	Session getSession(String tName) throws LoginException, RepositoryException, JCRException {
		NodeUseInfo nodeUseInfo = nodeUseList.get(tName);
		RepositoryInfo oldRepoInfo = repositoryManager.getWhiteRepositoryInfo(nodeUseInfo.keyOfRepoInfo);
		// The cached folder's own session is reused while its repository is still white-listed and
		// healthy.
		if (oldRepoInfo != null && repositoryManager.healcheck(oldRepoInfo.getUri()))
			return nodeUseInfo.folder.getSession();
		// Otherwise switches to another white repository and replaces the entry, so later calls
		// for tName use the new folder.
		Integer keyUse = repositoryManager.getKeyWhiteRepositoryInfo();
		RepositoryInfo repoUse = repositoryManager.getWhiteRepositoryInfo(keyUse);
		Node nodeUse = repoUse.getNodeUse(rwCredentials, workspaceName);
		String uri = repoUse.getUri().concat("/").concat("repository").concat("/").concat(workspaceName);
		NodeUseInfo newNodeUseInfo = new NodeUseInfo(keyUse, nodeUse).setUri(uri);
		nodeUseList.replace(tName, newNodeUseInfo);
		return nodeUse.getSession();

	}

	/**
	 * Creates a user through the Jackrabbit user manager; save() persists it.
	 */
	User createUser(String username, String password) throws Exception {
		Session session = getSession();
		JackrabbitSession jsession = (JackrabbitSession) session;
		UserManager userManager = jsession.getUserManager();
		User user = userManager.createUser(username, password);
		session.save();
		return user;
	}

	public boolean deleteJCR(String uuid)
			throws JCRException, RepositoryException {
		Session session = getSession();
		try {
			// removeItem takes an absolute path, so the argument must be the item's path.
			session.removeItem(uuid);
			session.save();
			return true;
		} catch (RepositoryException e) {
			LOGGER.warn("==> FAIL to get file with uuid {}, refresh to load, caused by ", uuid, e);
			throw e;
		} finally {
			// Logged out on success and on failure alike.
			session.logout();
		}
	}

	public JCRFile downloadJCR(String uuid)
			throws JCRException {
		try {
			// The task runs on the pool, and get waits at most timeoutDownload seconds; with 30 it
			// gives up after 30 s.
			JCRDowloadTask jcrDowloadTask = new JCRDowloadTask(this, uuid);
			Future<JCRFile> dowload = pool.submit(jcrDowloadTask);
			JCRFile response = dowload.get(timeoutDownload, TimeUnit.SECONDS);
			// The folder prefix is set on the result here.
			response.setFolderPrefix(folderPrefix);
			LOGGER.info("Download is successful, folder [{}], file [{}] uuid [{}]", response.getFolderName(),
					response.getFileName(), response.getUuid());
			return response;
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LOGGER.error("Fail to download file, caused by ", e);
			throw new JCRException(JCRException.DOWNLOAD_FILE_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Fetches a file straight over HTTP with Basic authorization built from "user:psw" in Base64;
	 * the caller owns and must close the returned stream.
	 */
	public static InputStream downloadFileWithFullPath(String filePath, String user, String psw)
			throws JCRException {
		try {
			URL url = new URL(filePath);
			String passwdstring = user.concat(":").concat(psw);
			String encoding = Base64.getEncoder().encodeToString(passwdstring.getBytes());

			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setRequestProperty("Authorization", new StringBuilder("Basic ").append(encoding).toString());
			return uc.getInputStream();
		} catch (IOException e) {
			LOGGER.error("Fail to download file, caused by ", e);
			throw new JCRException(JCRException.DOWNLOAD_FILE_ERROR, e.getMessage(), e);
		}
	}

	public JCRFile uploadJCR(JCRFile jcrFile)
			throws JCRException {
		Future<JCRFile> upload = null;
		try {
			JCRUploadTask jcrUploadTask = new JCRUploadTask(this, jcrFile);
			upload = pool.submit(jcrUploadTask);
			// Waits at most timeoutUpload seconds for the upload task.
			JCRFile response = upload.get(timeoutUpload, TimeUnit.SECONDS);
			response.setFolderPrefix(folderPrefix);
			return response;
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LOGGER.error("Fail to upload file, caused by ", e);
			if (upload != null) {
				// cancel(true) interrupts the worker if it is still running, so a timed-out upload
				// does not keep holding a pool thread.
				upload.cancel(true);
			}
			throw new JCRException(JCRException.UPLOAD_FILE_ERROR, e);
		}
	}

	public Node getJCRFile(String filePath)
			throws JCRException {
		try {
			RepositoryInfo repoInfo = repositoryManager.getRepositoryInfo();
			// The session is left open because the returned node can only be read through a live
			// session.
			Node node = repoInfo.getRepository().login(rwCredentials, workspaceName).getNode(filePath);
			Iterator<Property> props = JcrUtils.getProperties(node).iterator();
			while (props.hasNext()) {
				Property prop = props.next();

				// jcr:data holds the binary content and is kept out of the log.
				// A multi-valued property, such as jcr:mixinTypes, is logged value by value.
				if (!prop.getName().equals("jcr:data")) {
					StringBuilder line = new StringBuilder(String.valueOf(prop.getName())).append(":");
					for (Value value : prop.isMultiple() ? prop.getValues() : new Value[] { prop.getValue() })
						line.append(" ").append(value.getString());
					LOGGER.info(line.toString());
				}
			}
			return node;
		} catch (IllegalStateException | RepositoryException e) {
			LOGGER.error("Fail to upload file, caused by ", e);
			throw new JCRException(JCRException.UPLOAD_FILE_ERROR, e);
		}
	}

	private boolean isCreateNewFolder(String folderName, AtomicLong counterFile) throws RepositoryException {
		if (folderName == null || counterFile.incrementAndGet() > maxFileInFolder)
			return true;
		return false;
	}

	/**
	 * Reuses the cached entry only while its repository is white-listed and its URI passes the
	 * health check. Otherwise it takes a white repository and tries getNodeUse a second time if
	 * the first throws PathNotFoundException.
	 */
	private NodeUseInfo getNodeUseInfo(String tName) throws JCRException, PathNotFoundException, LoginException,
			NoSuchWorkspaceException, RepositoryException {
		NodeUseInfo response = nodeUseList.get(tName);
		if (response != null && repositoryManager.getWhiteRepositoryInfo(response.keyOfRepoInfo) != null
				&& repositoryManager.healcheck(response.uri))
			return response;
		Integer index = repositoryManager.getKeyWhiteRepositoryInfo();
		RepositoryInfo info = repositoryManager.getWhiteRepositoryInfo(index);
		Node node;
		try {
			// A PathNotFoundException on the first attempt leads to one retry; a second failure
			// propagates to the caller.
			node = info.getNodeUse(rwCredentials, workspaceName);
		} catch (PathNotFoundException e) {
			node = info.getNodeUse(rwCredentials, workspaceName);
		}
		NodeUseInfo nodeInfo = new NodeUseInfo(index, node);
		// put overwrites any stale entry for tName with the newly chosen repository and folder.
		nodeUseList.put(tName, nodeInfo);

		return nodeInfo;
	}

	private NodeUseInfo updateNodeUseInfo(String tName, Node folder) {
		NodeUseInfo nodeInfo = nodeUseList.get(tName);
		nodeInfo.folder = folder;
		return nodeUseList.replace(tName, nodeInfo);
	}

	/**
	 * Synchronized on this manager; each call adds one to the repository's counter, so a call that
	 * returns false has already reserved a slot in the current folder.
	 */
	private synchronized boolean isCreateNewFolder(RepositoryInfo value) {
		// With maxFileInFolder 1000, a counter at 999 becomes 1000, which does not exceed the
		// limit, so the folder is reused; at 1000 it becomes 1001 and a new folder is needed.
		if (value.getFolderName() == null || value.incrementAndGetCounterFile() > maxFileInFolder)
			return true;
		return false;
	}

	/**
	 * Returns the caller's cached folder while it has room; otherwise creates the next folder
	 * under the static lock.
	 */
	NodeUseInfo getNodeToUpload(String tName) throws Exception {

		NodeUseInfo response = getNodeUseInfo(tName);
		RepositoryInfo repo = repositoryManager.getWhiteRepositoryInfo(response.keyOfRepoInfo);

		if (!isCreateNewFolder(repo))
			return response;
		lock.lock();
		try {
			// Rechecked under the lock: another thread may already have created a fresh folder and
			// reset the counter to 1, so this thread takes that folder instead of creating
			// another.
			if (repo.getCounterFile() < maxFileInFolder) 
			{
				response.folder = repo.getNodeUse(rwCredentials, workspaceName);
				return response;
			}
			Node root = repo.getRepository().login(rwCredentials, workspaceName).getRootNode();
			String nodeName = new StringBuilder(String.valueOf(folderPrefix)).append(repo.getPrefix())
					.append(UUID.randomUUID().toString()).toString();
			LOGGER.info("+==>URI {} Create folder {}", repo.getUri(), nodeName);
			// Named like initWorkspace folders, folderPrefix + repository prefix + UUID, so
			// initWorkspace later finds them with its pattern.
			Node nodeUseNew = root.addNode(nodeName, "nt:unstructured");
			Calendar now = Calendar.getInstance();
			nodeUseNew.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", now);
			root.getSession().save();
			repo.setFolderName(nodeName);
			// Starts at 1 because the upload that triggered the new folder counts as its first
			// file.
			repo.setCounterFile(1);

			response.folder = nodeUseNew;
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			lock.unlock();
		}
	}

	public void destroy() {
		// The pool is shut down and drained first so running tasks finish before the repositories
		// are shut down.
		FMSUtils.awaitTerminationAfterShutdown(pool);
		// Removing the cache entry lets a later getInstance with the same config build a fresh
		// manager.
		instanceList.remove(key);
		repositoryManager.shutdown();
	}

	public static void destroyAllJCR() {
		// destroy removes entries while this loop runs; ConcurrentHashMap iteration is weakly
		// consistent, so it does not throw ConcurrentModificationException.
		instanceList.forEach((k, v) -> v.destroy());
	}

	/**
	 * Prepares the upload folder of a repository added to the white list, if it has none yet.
	 */
	@Override
	public void onAddWhite(RepositoryInfo rpInfo) throws LoginException, JCRException, RepositoryException {

		LOGGER.info("===> Prepare-add white-list with uri {}", rpInfo.getUri());
		String folderName = rpInfo.getFolderName();
		// A null folder name means the repository was never initialised; one that already has a
		// folder keeps its name and counter.
		if (folderName == null) {
			initWorkspace(rpInfo);
		}
	}
}
