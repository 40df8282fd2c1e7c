/*
 * Keeps a pool of JCR repository endpoints, built from one multi-host URL, and hands them out
 * round-robin while tracking their health with plain HTTP probes. The constructor splits the URL
 * into one base URI per host and builds a shared HTTP client. init() then probes each URI and
 * files it into the white map and its key list, the black list, or the not-processed list.
 * startWhiteCheck and startBlackCheck run background tasks that demote failing white entries and
 * promote recovered black or unprocessed ones, calling the OneFMSActive callback before any
 * promotion. The round-robin lookups share one index over the key list and probe the chosen entry
 * before returning it, and shutdown stops both schedulers and closes the client.
 */
package vn.lansaria.fms.client.loadbalancing;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vn.lansaria.fms.client.FMSUtils;
import vn.lansaria.fms.client.JCRException;
import vn.lansaria.fms.client.ws.WorkspaceManagerProxy;

public class RepositoryManager{
	
	private final static Logger LOGGER = LoggerFactory.getLogger(RepositoryManager.class);		
	
	/**
	 * Suffix appended to a base URI to build the address handed to JcrUtils.getRepository;
	 * WORKSPACE_WSDL below is appended the same way for WorkspaceManagerProxy.
	 */
	public static String ACCESS_REPO = "/server";
	public static String WORKSPACE_WSDL = "/WorkspaceManager?wsdl";
	
	/**
	 * Uri of allowed repositories 
	 */
	private String[] uris;
	
	/**
	 * List of white repositories 
	 */
	private ConcurrentHashMap<Integer, RepositoryInfo> whiteList = new ConcurrentHashMap<>();
	/**
	 * Keys of whiteList (each is uri.hashCode()) in insertion order; the round-robin lookups walk
	 * this list, so it must be changed together with whiteList.
	 */
	private List<Integer> keyOfWhiteList;
	
	/**
	 * List of repositories which can not connnect at this time
	 */
	private List<RepositoryInfo> blackList;	
	
	/**
	 * List of uri which can not get repository info at init time or rebalancing stage
	 */
	private List<String> uriNotProcess;			
	
	/**
	 * Shared by the constructor-time probes, both schedulers and the lookup methods, so calls from
	 * several threads compete for its two pooled connections.
	 */
	private CloseableHttpClient httpClient;	
	private HealcheckConfig healcheckConfig;
	/**
	 * Round-robin cursor into keyOfWhiteList, shared by getRepository, getRepositoryInfo and
	 * getKeyWhiteRepositoryInfo so they rotate through one common sequence.
	 */
	private AtomicInteger index;
	private ScheduledExecutorService scheduleWhiteCheck;
	private ScheduledExecutorService scheduleBlackCheck;
	/**
	 * Consulted before any entry enters the white map; if it throws, the entry is not whitelisted.
	 */
	private OneFMSActive oneFMSActive;
	
	/**
	 * getUris already rejects a null or malformed URL; the extra check covers a URL whose
	 * authorities are all empty, which leaves an empty array.
	 */
	public RepositoryManager(String url, HealcheckConfig cfg, OneFMSActive oneFMSActive) throws JCRException {
		uris = getUris(url);
		if (uris == null || uris.length == 0)
			throw new JCRException("url of repository is null or empty");
		whiteList = new ConcurrentHashMap<>();
		keyOfWhiteList = new CopyOnWriteArrayList<>();
		blackList = new CopyOnWriteArrayList<>();
		uriNotProcess = new CopyOnWriteArrayList<>();
		healcheckConfig = cfg;
		index = new AtomicInteger(0);	
		this.oneFMSActive = oneFMSActive;
		// The configured timeout is in seconds; for example 5 becomes 5000 ms for connecting,
		// leasing a pooled connection and reading the socket.
		int timeout = cfg.getTimeoutConn();
		RequestConfig config = RequestConfig.custom()
				  .setConnectTimeout(timeout * 1000)
				  .setConnectionRequestTimeout(timeout * 1000)
				  .setSocketTimeout(timeout * 1000).build();
		// With at most two connections in total, a probe started while both are leased waits up to
		// the connection request timeout before failing with an IOException.
		httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();	
	}

	/**
	 * Must run after init() or addUri has filled the white list; it schedules the first pass after
	 * intervalWhiteCheck seconds and each later pass that many seconds after the previous one
	 * finishes.
	 */
	public void startWhiteCheck() {
		scheduleWhiteCheck = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			private AtomicLong sequence = new AtomicLong(0);
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				String tName = "White-healcheck-" + sequence.incrementAndGet();
				t.setName(tName);
				return t;
			}
		});
		scheduleWhiteCheck.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (!keyOfWhiteList.isEmpty()) {
					// Iterates a snapshot so that keys demoted during this pass do not disturb the
					// loop.
					List<Integer> tmpWhiteKey = new ArrayList<Integer>(keyOfWhiteList);
					for (Integer key : tmpWhiteKey) {
						RepositoryInfo rpInfo = whiteList.get(key);
						AtomicInteger cntFail = new AtomicInteger(0);
						// Only an IOException counts as a failure: any HTTP reply, including an
						// error status, is taken as healthy, and a success ends the retries for
						// this key.
						while (true) {
							try {
								HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));
								CloseableHttpResponse response = httpClient.execute(httpGet);
								response.close();
								LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())
									+ " response: "
									+ response.getStatusLine().getStatusCode());
								break;
							} catch (IOException e) {
								LOGGER.error("Heal-check is fail, uri: " 
										+ rpInfo.uri.concat(healcheckConfig.getHealUri())
										+ ". Count/Max: " + cntFail.incrementAndGet() 
										+ "/"
										+ healcheckConfig.getCountBlackCheck()
										+ ". Reason " + e);
								// Retries at once until countBlackCheck consecutive failures; with
								// 3, the sequence fail, fail, ok keeps the entry, while fail,
								// fail, fail demotes it.
								if (cntFail.get() != healcheckConfig.getCountBlackCheck())
									continue;
								// remove white and add new one into black
								LOGGER.info("Healcheck is FAIL, Remove uri from WHITE-LIST and Add uri into BLACK-LIST, uri: " + rpInfo.uri);
								// The key is removed from the map before the key list, so a lookup
								// that has already read the key finds null and moves on to the
								// next one.
								whiteList.remove(key);
								keyOfWhiteList.remove(key);
								blackList.add(rpInfo);	
								break;
							}
						}
					}
				}
			}
		}, healcheckConfig.getIntervalWhiteCheck(), healcheckConfig.getIntervalWhiteCheck(), TimeUnit.SECONDS);		
	}
	
	/**
	 * Each pass needs countWhiteCheck successful probes in a row per black entry; the first
	 * IOException abandons that entry until the next pass, and each pass ends by retrying the
	 * not-processed URIs.
	 */
	public void startBlackCheck() {
		scheduleBlackCheck = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			private AtomicLong sequence = new AtomicLong(0);
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				String tName = "Black-healcheck-" + sequence.incrementAndGet();
				t.setName(tName);
				return t;
			}
		});
		scheduleBlackCheck.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (!blackList.isEmpty()) {
					List<RepositoryInfo> blackTmps = new ArrayList<RepositoryInfo>(blackList);
					for (RepositoryInfo rpInfo : blackTmps) {
						AtomicInteger cntOK = new AtomicInteger(0);
						AtomicInteger cntFail = new AtomicInteger(0);
						try {
							// With countWhiteCheck 2 the loop probes twice: the counter reaches 1,
							// which is not 2, so it probes again, then 2 ends the loop.
							do {
								HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));
								CloseableHttpResponse response = httpClient.execute(httpGet);
								response.close();
								LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())
										+ " response: "
										+ response.getStatusLine().getStatusCode());
							} while (cntOK.incrementAndGet() != healcheckConfig.getCountWhiteCheck());
							// if ok, add into white list
							try {
								// Called before the entry leaves the black list; if it throws, the
								// entry stays black and is retried on the next pass.
								oneFMSActive.onAddWhite(rpInfo);
								blackList.remove(rpInfo);
								// Uses the same hashCode key that init and addUri assign, so a
								// promoted entry returns under the key it had before.
								Integer key = rpInfo.uri.hashCode();
								whiteList.put(key, rpInfo);
								keyOfWhiteList.add(key);	
								LOGGER.info("Healcheck is OK, Add uri from WHITE-LIST and Remove uri into BLACK-LIST, uri: " + rpInfo.uri);
							} catch (JCRException | RepositoryException e) {
								LOGGER.error(
										"FAIL to add uri {} into white-list, caused by {} ",
										rpInfo.uri.concat(ACCESS_REPO), e);
							}
						} catch (IOException e) {
							LOGGER.debug("Heal-check is fail, uri: " 
									+ rpInfo.uri.concat(healcheckConfig.getHealUri())
									+ ". Count/Max: " + cntFail.incrementAndGet() 
									+ "/"
									+ healcheckConfig.getCountBlackCheck()
									+ ". Reason " + e);
						}
					}
				}
				// Runs on the black-check thread after the black list, so URIs that failed the
				// repository lookup are retried at the black-check interval.
				checkUriNotProcess();
			}
		}, healcheckConfig.getIntervalBlackCheck(), healcheckConfig.getIntervalBlackCheck(), TimeUnit.SECONDS);		
	}	
	
	/***
	 * 1st get uri(s) will be lookup
	 * 2nd do healcheck with its
	 * 3rd add uri into white list if ok, otherwise into black list or the list of uri not processed
	 */
	public void init() {
		// For each URI, collects countWhiteCheck successful probes, then fetches the repository;
		// success goes to the white map, a rejection by onAddWhite goes to the black list, and a
		// failed lookup or countBlackCheck probe failures go to uriNotProcess.
		for (String uri : uris) {
			// cntOK is not reset on a retry, so successes add up across attempts: with
			// countWhiteCheck 3, ok, fail, ok, ok finishes with three successes.
			AtomicInteger cntOK = new AtomicInteger(0);
			AtomicInteger cntFail = new AtomicInteger(0);
			while (true) {
				try {
					do {
						HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));
						CloseableHttpResponse response = httpClient.execute(httpGet);
						response.close();
						LOGGER.debug(uri.concat(healcheckConfig.getHealUri()) + " response: "
								+ response.getStatusLine().getStatusCode());
					} while (cntOK.incrementAndGet() != healcheckConfig.getCountWhiteCheck());				
					try {
						Repository repo = JcrUtils.getRepository(uri.concat(ACCESS_REPO));
						// RepositoryInfo parses the URI with java.net.URL; a MalformedURLException
						// is an IOException, so it lands in the outer catch and counts as a probe
						// failure.
						RepositoryInfo newWhite = new RepositoryInfo(repo, uri);
						try {
							// The callback runs before the entry is stored, so an entry it rejects
							// never becomes visible to the lookup methods.
							oneFMSActive.onAddWhite(newWhite);
							Integer key = uri.hashCode();
							whiteList.put(key, newWhite);
							// The key is added after the map entry, so a lookup that sees the key
							// already finds its RepositoryInfo.
							keyOfWhiteList.add(key);
							LOGGER.debug("Add uri into white-list, uri: " + uri);
						} catch (JCRException | RepositoryException e) {
							LOGGER.error("FAIL to add uri {} into white-list, caused by {} ", uri.concat(ACCESS_REPO), e);
			                blackList.add(newWhite);
						}
					} catch (RepositoryException e1) {
						LOGGER.error("Fail to get repository for uri: "+ uri.concat(ACCESS_REPO) + " due to " + e1);
						uriNotProcess.add(uri);
					}
					
				} catch (IOException e) {
					LOGGER.error("Heal-check is fail, uri: " 
							+ uri.concat(healcheckConfig.getHealUri())
							+ ". Count/Max: " + cntFail.incrementAndGet() 
							+ "/"
							+ healcheckConfig.getCountBlackCheck()
							+ ". Reason " + e);
					// retry the same uri until the max fail count is reached
					if (cntFail.get() != healcheckConfig.getCountBlackCheck())
						continue;
					// keep uri for later processing
	                uriNotProcess.add(uri);
				}
				// Reached after success, a failed lookup or the final probe failure; only the
				// continue above repeats the same URI.
				break;
			}
			
		}
	}	
	
	/**
	 * Runs the same steps as init() on the URIs parsed from path and throws JCRException if path
	 * is malformed. A URI already in the white map is replaced in the map, but its key is appended
	 * again, so the rotation visits it twice per cycle.
	 */
	public void addUri(String path) throws JCRException{
		String[] uris = getUris(path);
		for (String uri : uris) {
			AtomicInteger cntOK = new AtomicInteger(0);
			AtomicInteger cntFail = new AtomicInteger(0);
			while (true) {
				try {
					do {
						HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));
						CloseableHttpResponse response = httpClient.execute(httpGet);
						response.close();
						LOGGER.debug(uri.concat(healcheckConfig.getHealUri()) + " response: "
								+ response.getStatusLine().getStatusCode());
					} while (cntOK.incrementAndGet() != healcheckConfig.getCountWhiteCheck());				
					try {
						Repository repo = JcrUtils.getRepository(uri.concat(ACCESS_REPO));
						RepositoryInfo newWhite = new RepositoryInfo(repo, uri);
						try {
							oneFMSActive.onAddWhite(newWhite);
							Integer key = uri.hashCode();
							whiteList.put(key, newWhite);
							keyOfWhiteList.add(key);
							LOGGER.debug("Add uri into white-list, uri: " + uri);
						} catch (JCRException | RepositoryException e) {
							LOGGER.error("FAIL to add uri {} into white-list, caused by {} ", uri.concat(ACCESS_REPO), e);
			                blackList.add(newWhite);
						}
					} catch (RepositoryException e1) {
						LOGGER.error("Fail to get repository for uri: "+ uri.concat(ACCESS_REPO) + " due to " + e1);
						uriNotProcess.add(uri);
					}
					
				} catch (IOException e) {
					LOGGER.error("Heal-check is fail, uri: " 
							+ uri.concat(healcheckConfig.getHealUri())
							+ ". Count/Max: " + cntFail.incrementAndGet() 
							+ "/"
							+ healcheckConfig.getCountBlackCheck()
							+ ". Reason " + e);
					// retry the same uri until the max fail count is reached
					if (cntFail.get() != healcheckConfig.getCountBlackCheck())
						continue;
					// keep uri for later processing
	                uriNotProcess.add(uri);
				}
				break;
			}
		}
	}
	/**
	 * This method check uri was not process, then add into white list
	 */
	private void checkUriNotProcess() {
		// Unlike init(), a URI leaves uriNotProcess once its repository is obtained, whether it
		// ends up white or black. A failed lookup or countBlackCheck probe failures keep it for
		// the next black-check pass.
		if (uriNotProcess.isEmpty())
			return;
		// Works on a copy so that the removals below do not disturb the iteration.
		List<String> urisNotyet = new ArrayList<String>(uriNotProcess);
		for (String uri : urisNotyet) {
			AtomicInteger cntOK = new AtomicInteger(0);
			AtomicInteger cntFail = new AtomicInteger(0);
			while (true) {
				try {
					do {
						HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));
						CloseableHttpResponse response = httpClient.execute(httpGet);
						response.close();
						LOGGER.debug(uri.concat(healcheckConfig.getHealUri()) + " response: "
								+ response.getStatusLine().getStatusCode());
					} while (cntOK.incrementAndGet() != healcheckConfig.getCountWhiteCheck());				
					try {
						Repository repo = JcrUtils.getRepository(uri.concat(ACCESS_REPO));
						RepositoryInfo newWhite = new RepositoryInfo(repo, uri);
						try {
							oneFMSActive.onAddWhite(newWhite);
							Integer key = uri.hashCode();
							whiteList.put(key, newWhite);
							keyOfWhiteList.add(key);
							LOGGER.debug("Add uri into white-list, uri: " + uri);
						} catch (JCRException | RepositoryException e) {
							LOGGER.error("FAIL to add uri {} into white-list, caused by {} ", uri.concat(ACCESS_REPO), e);
			                blackList.add(newWhite);
						}
						uriNotProcess.remove(uri);
					} catch (RepositoryException e1) {
						LOGGER.error("Fail to get repository for uri: "+ uri.concat(ACCESS_REPO) + " due to " + e1);
					}
				} catch (IOException e) {
					LOGGER.debug("Heal-check is fail, uri: " 	+ uri 		
							+ ". Count/Max: " + cntFail.incrementAndGet() 
							+ "/"
							+ healcheckConfig.getCountBlackCheck()
							+ ". Reason " + e);
					// retry the same uri until the max fail count is reached
					if (cntFail.get() != healcheckConfig.getCountBlackCheck())
						continue;
				}
				break;
			}
		}
	}
	
	/**
	 * Throws only while the key list is empty; otherwise it keeps rotating until some entry
	 * answers a probe, so if every entry keeps failing it loops until the white check empties the
	 * list.
	 */
	public Repository getRepository() throws JCRException {
		while (true) {
			Integer key = null;
			RepositoryInfo rpInfo = null;
			if (keyOfWhiteList.isEmpty()) {
				throw new JCRException("No repository is avaiable");
			}
			try {
				// Reads, then advances with wraparound: with three keys and index 2 it reads the
				// third key, the increment gives 3, which is at least the size, so the index
				// resets to 0.
				key = keyOfWhiteList.get(index.get());		
				if (index.incrementAndGet() >= keyOfWhiteList.size())
					index.set(0);
				
				rpInfo = whiteList.get(key);					
				// null once the white check has demoted the key after it was read
				if (rpInfo == null)
					continue;
				try {
					HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())
							+ " response: "
							+ response.getStatusLine().getStatusCode());
					// Only the JCR Repository is returned; the RepositoryInfo with its uri and
					// counter stays inside the manager.
					return rpInfo.repository;
				} catch (IOException e) {
					// healcheck at next
					LOGGER.error("Fail to healcheck - uri {} caused by {}",
							rpInfo.uri, e);
				}
			} catch (IndexOutOfBoundsException e) {
				// caused by index = 0 at another thread
				LOGGER.error("Fail to get RepositoryInfo at {} caused by {}", index, e);
				index.set(0);
			}
		}
	}		
	
	/**
	 * Same rotation, probing and retry rules as getRepository, but returns the whole
	 * RepositoryInfo so callers also get its uri, prefix and counter.
	 */
	public RepositoryInfo getRepositoryInfo() throws JCRException {
		while (true) {
			Integer key = null;
			RepositoryInfo rpInfo = null;
			if (keyOfWhiteList.isEmpty()) {
				throw new JCRException("No repository is avaiable");
			}
			try {
				key = keyOfWhiteList.get(index.get());		
				if (index.incrementAndGet() >= keyOfWhiteList.size())
					index.set(0);
				
				rpInfo = whiteList.get(key);					
				// null once the white check has demoted the key after it was read
				if (rpInfo == null)
					continue;
				try {
					HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())
							+ " response: "
							+ response.getStatusLine().getStatusCode());
					return rpInfo;
				} catch (IOException e) {
					// healcheck at next
					LOGGER.error("Fail to healcheck - uri {} caused by {}",
							rpInfo.uri, e);
				}
			} catch (IndexOutOfBoundsException e) {
				// caused by index = 0 at another thread
				LOGGER.error("Fail to get RepositoryInfo at {} caused by {}", index, e);
				index.set(0);
			}
		}
	}		
	
	/**
	 * Same rotation and probe as getRepository but returns the key, which callers can pass to
	 * getWhiteRepositoryInfo or updateRepositoryInfo; the entry may be demoted before they use it.
	 */
	public Integer getKeyWhiteRepositoryInfo() throws JCRException {
		while (true) {
			Integer key = null;
			RepositoryInfo rpInfo = null;
			if (keyOfWhiteList.isEmpty()) {
				throw new JCRException("No repository is avaiable");
			}
			try {
				key = keyOfWhiteList.get(index.get());		
				if (index.incrementAndGet() >= keyOfWhiteList.size())
					index.set(0);
				
				rpInfo = whiteList.get(key);					
				// null once the white check has demoted the key after it was read
				if (rpInfo == null)
					continue;
				try {
					HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())
							+ " response: "
							+ response.getStatusLine().getStatusCode());
					return key;
				} catch (IOException e) {
					// healcheck at next
					LOGGER.error("Fail to healcheck - uri {} caused by {}",
							rpInfo.uri, e);
				}
			} catch (IndexOutOfBoundsException e) {
				// caused by index = 0 at another thread
				LOGGER.error("Fail to get RepositoryInfo at {} caused by {}", index, e);
				index.set(0);
			}
		}
	}	
	
	public RepositoryInfo getWhiteRepositoryInfo(Integer key) {
		// Returns null once the key has been demoted or was never whitelisted.
		return whiteList.get(key);
	}
	
	public RepositoryInfo updateRepositoryInfo(Integer key, RepositoryInfo repo) {
		// Replaces only an existing entry and returns the previous one; for an absent key it
		// stores nothing and returns null.
		return whiteList.replace(key, repo);
	}
	
	
	/**
	 * A single probe: any HTTP reply returns true and an IOException returns false, so a
	 * connection failure is reported as false rather than thrown.
	 */
	public boolean healcheck(String uri) throws JCRException {
		try {
			HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));
			CloseableHttpResponse response = httpClient.execute(httpGet);
			response.close();
			LOGGER.debug(uri.concat(healcheckConfig.getHealUri())
					+ " response: "
					+ response.getStatusLine().getStatusCode());
			return true;
		} catch (IOException e) {
			LOGGER.error("Fail to healcheck - uri {} caused by {}", uri, e);
			return false;
		}
	}
	
	/**
	 * One-off lookup without a manager: builds a throwaway client from the defaults of a new
	 * HealcheckConfig and probes each URI once in order. It returns the repository of the first
	 * URI whose probe and lookup both succeed, and the finally block closes the client on every
	 * path.
	 */
	public static Repository getRepository(String urls) throws JCRException {
		String[] _urls = getUris(urls);		
		HealcheckConfig _healCfg = new HealcheckConfig();
		int timeout = _healCfg.getTimeoutConn();
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
				  .setConnectionRequestTimeout(timeout * 1000)
				  .setSocketTimeout(timeout * 1000).build();
		CloseableHttpClient _httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();		
		try {
			for (String uri : _urls) {
				try {
					HttpGet httpGet = new HttpGet(uri.concat(_healCfg.getHealUri()));
					CloseableHttpResponse response = _httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(uri.concat(_healCfg.getHealUri())
							+ " response: "
							+ response.getStatusLine().getStatusCode());
					return JcrUtils.getRepository(uri.concat(ACCESS_REPO));
				} catch (IOException | RepositoryException e) {
					LOGGER.error("Heal-check is fail, uri: "
							+ uri
							.concat(_healCfg.getHealUri()));
				}
			}
		} finally {
			HttpClientUtils.closeQuietly(_httpClient);
		}
		throw new JCRException("No repository is avaiable");
	}
	/**
	 * Probes each URI once and collects the repository of each URI that answers and resolves;
	 * failures are logged and skipped, and an empty result throws JCRException.
	 */
	public static List<Repository> getRepositories(String urls) throws JCRException {
		String[] _urls = getUris(urls);		
		HealcheckConfig _healCfg = new HealcheckConfig();
		int timeout = _healCfg.getTimeoutConn();
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
				  .setConnectionRequestTimeout(timeout * 1000)
				  .setSocketTimeout(timeout * 1000).build();
		CloseableHttpClient _httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();		
		List<Repository> repositories = new ArrayList<>();
		for (String uri : _urls) {
			try {
				HttpGet httpGet = new HttpGet(uri.concat(_healCfg.getHealUri()));
				CloseableHttpResponse response = _httpClient.execute(httpGet);
				response.close();
				LOGGER.debug(uri.concat(_healCfg.getHealUri())
						+ " response: "
						+ response.getStatusLine().getStatusCode());
				repositories.add(JcrUtils.getRepository(uri.concat(ACCESS_REPO)));
			} catch (IOException | RepositoryException e) {
				LOGGER.error("Heal-check is fail, uri: "
						+ uri
						.concat(_healCfg.getHealUri()));
			}
		}
		// Closed only after the whole loop, since every URI in the loop shares this client.
		HttpClientUtils.closeQuietly(_httpClient);
		if (repositories.isEmpty())
			throw new JCRException("No repository is avaiable");
		return repositories;
	}

	/**
	 * @return WorkspaceManagerProxy of every repository in the white list
	 * @throws JCRException if the white list is empty
	 */
	public List<WorkspaceManagerProxy> getWhiteWorkspaceManagerProxy() throws JCRException{
		// No probe is made here: it builds a proxy for each entry currently in the white map, in
		// the map's iteration order.
		if (keyOfWhiteList != null && keyOfWhiteList.size() != 0){
			List<WorkspaceManagerProxy> wsList = new ArrayList<>();
			for (RepositoryInfo rpInfo : whiteList.values()) {				
				wsList.add(new WorkspaceManagerProxy(rpInfo.uri.concat(WORKSPACE_WSDL)));
			}
			return wsList;
		}
		throw new JCRException("No uri is avaiable");
	}
	
	/**
	 * Unlike getRepositories, only the HTTP probe must succeed; no JCR lookup is made before the
	 * proxy is built for a URI.
	 */
	public static List<WorkspaceManagerProxy> getWhiteWorkspaceManagerProxy(String urls) throws JCRException {
		String[] _urls = getUris(urls);		
		HealcheckConfig _healCfg = new HealcheckConfig();
		int timeout = _healCfg.getTimeoutConn();
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
				  .setConnectionRequestTimeout(timeout * 1000)
				  .setSocketTimeout(timeout * 1000).build();
		CloseableHttpClient _httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();		
		List<WorkspaceManagerProxy> wsList = new ArrayList<>();
		for (String uri : _urls) {
			try {
				HttpGet httpGet = new HttpGet(uri.concat(_healCfg.getHealUri()));
				CloseableHttpResponse response = _httpClient.execute(httpGet);
				response.close();
				LOGGER.debug(uri.concat(_healCfg.getHealUri())
						+ " response: "
						+ response.getStatusLine().getStatusCode());
				wsList.add(new WorkspaceManagerProxy(uri.concat(RepositoryManager.WORKSPACE_WSDL)));
			} catch (IOException e) {
				LOGGER.error("Heal-check is fail, uri: "
						+ uri
						.concat(_healCfg.getHealUri()));
			}
		}
		HttpClientUtils.closeQuietly(_httpClient);
		if (wsList.isEmpty())
			throw new JCRException("No WorkspaceManagerProxy is avaiable");
		return wsList;
	}
	
	
	/**
	 * @return WorkspaceManagerProxy of every configured uri
	 * @throws JCRException if no uri is configured
	 */
	public WorkspaceManagerProxy[] getAllWorkspaceManagerProxy() throws JCRException{

		// Uses every configured URI whatever its health, so entries in the black list or
		// uriNotProcess also get a proxy.
		if (uris != null && uris.length != 0){
			WorkspaceManagerProxy[] wsList = new WorkspaceManagerProxy[uris.length];
			for (int i = 0; i < uris.length; i++) {				
				wsList [i] = new WorkspaceManagerProxy(uris[i].concat(WORKSPACE_WSDL));
			}
			return wsList;
		}
		throw new JCRException("No uri is avaiable");
	}
	
	/**
	 * 
	 * @param path url in the form scheme://authority1,authority2/context
	 * @return uri for WorkspaceManagerProxy
	 * @throws JCRException 
	 */
	private static String[] getUris(String path) throws JCRException{
		if (path == null)
			throw new JCRException(JCRException.URL_INVALID, "Path is null");
		String[] schAndFile = path.split("://");
		String scheme = schAndFile[0];
		String[] authAndPath = schAndFile[1].split("/");
		// Needs a context, accepts at most three path parts, and a third part only if it is exactly
		// "server".
		if (authAndPath.length < 2 || authAndPath.length > 3 || (authAndPath.length == 3 && !authAndPath[2].equals("server")))
			throw new JCRException(JCRException.URL_INVALID, " URL is invalid '" + path
					+ "', it must be [scheme://authority1,authority2/context] or [scheme://authority1,authority2/context/server]");
		// String.split drops trailing empty pieces, so "h1," yields one authority; an empty piece
		// in the middle stays and is skipped by the loop.
		String[] auths = authAndPath[0].split(",");
		String context = authAndPath[1];
		String[] uris = new String[auths.length];
		for (int i = 0; i < auths.length; i++) {
			if(!auths[i].isEmpty())
				uris[i] = scheme.concat("://").concat(auths[i]).concat("/").concat(context);
		}
		// an empty authority, as in "h1,,h2", is skipped
		return Arrays.stream(uris).filter(uri -> uri != null).toArray(String[]::new);
	}		
	/**
	 * Both schedulers are handed to FMSUtils before the shared client is closed, because their
	 * tasks still send probes through it.
	 */
	public void shutdown() {
		FMSUtils.awaitTerminationAfterShutdown(scheduleBlackCheck);
		FMSUtils.awaitTerminationAfterShutdown(scheduleWhiteCheck);
		HttpClientUtils.closeQuietly(httpClient);
	}

	public class RepositoryInfo {
		private Repository repository;
		private String uri;
		private String folderName;
		/**
		 * Starts at 0 and is shared by every caller holding this RepositoryInfo; the atomic
		 * increment hands each caller a distinct number.
		 */
		private AtomicLong counterFile;
		private String prefix;
		private Node nodeToUse;

		public RepositoryInfo(Repository repository, String uri) throws MalformedURLException {
			this.repository = repository;
			this.uri = uri;
			this.prefix = new URL(uri).getHost() + "_";
			counterFile = new AtomicLong();
		}
		
		public String getPrefix() {
			return prefix;
		}

		public long getCounterFile() {
			// Logs at info level on every call, so frequent reads show up in the logs.
			LOGGER.info("Counter file {}", counterFile.get());
			return counterFile.get();
		}
		public long incrementAndGetCounterFile() {
			return counterFile.incrementAndGet();
		}

		/**
		 * Swaps in the caller's AtomicLong itself, so later increments are visible through that
		 * object; the long overload below only sets the value of the current counter.
		 */
		public void setCounterFile(AtomicLong counterFile) {
			this.counterFile = counterFile;
		}
		public void setCounterFile(long counterFile) {
			this.counterFile.set(counterFile);
		}

		public String getFolderName() {
			return folderName;
		}

		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}

		public Repository getRepository() {
			return repository;
		}
		
		public void setNodeToUse(Node nodeToUse){
			this.nodeToUse = nodeToUse;
		}
		
		public Node getNodeToUse(){
			return this.nodeToUse;
		}

		public String getUri() {
			return uri;
		}
		
		/**
		 * setFolderName must have been called first, because folderName names the child of the
		 * root node. Each call logs in afresh, and the session it opens is not closed here, so
		 * whoever uses the returned node is responsible for its session.
		 */
		public Node getNodeUse(SimpleCredentials credentials, String wsName) throws PathNotFoundException, LoginException, NoSuchWorkspaceException, RepositoryException {
			return repository.login(credentials, wsName)
						.getRootNode().getNode(folderName);
			
		}


	}
	
	/**
	 * Replaces the callback used by all later promotions, including those made by running
	 * scheduler threads.
	 */
	public void setOneFMSActive(OneFMSActive oneFMSActive) {
		this.oneFMSActive = oneFMSActive;
	}	
	
	/**
	 * Called with the candidate before it enters the white map; LoginException is a
	 * RepositoryException, so every exception it declares is caught by the callers, which then
	 * leave the entry black.
	 */
	public interface OneFMSActive {
		public void onAddWhite(RepositoryInfo repositoryInfo) throws LoginException, JCRException, RepositoryException;
	}	
}
