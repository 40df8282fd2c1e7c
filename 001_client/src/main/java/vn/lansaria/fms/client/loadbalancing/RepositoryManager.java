/*
 * Keeps a pool of JCR repository endpoints parsed from one multi-host url and hands them out
 * round-robin, moving each endpoint between three lists based on HTTP health probes. init and
 * addUri probe each base uri and, after enough successes, fetch its repository and pass it through
 * the OneFMSActive callback into the white list. Endpoints whose probes or repository lookup fail
 * go to a pending list, and those the callback refuses go to the black list. Two single-thread
 * schedulers then run independently: the white check demotes white entries that keep failing, and
 * the black check promotes black entries that answer again and retries the pending uris. A probe
 * passes whenever any HTTP response arrives; only an IOException counts as failure, so the status
 * code is only logged.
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

public class RepositoryManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryManager.class);
	
	public static String ACCESS_REPO = "/server";
	
	/**
	 * Appended to a base uri to build the address each WorkspaceManagerProxy is created with.
	 */
	public static  String WORKSPACE_WSDL = "/WorkspaceManager?wsdl";
	
	/**
	 * Base uris from the constructor's url, one per authority; addUri does not extend this array,
	 * so getAllWorkspaceManagerProxy covers only these.
	 */
	private String[] uris;
	
	/**
	 * Healthy entries keyed by the hashCode of their base uri; a null lookup for a key taken from
	 * keyOfWhiteList means the entry was demoted in between.
	 */
	private ConcurrentHashMap<Integer, RepositoryInfo> whiteList = new ConcurrentHashMap<>();
	
	/**
	 * The same keys in insertion order, used for round-robin selection by position; it is updated
	 * in a separate step from whiteList at each change, so a reader can briefly see a key whose
	 * entry is gone.
	 */
	private List<Integer> keyOfWhiteList;
	
	/**
	 * Entries whose repository was already obtained but that failed the white check or were
	 * refused by the callback; only the black check takes them out.
	 */
	private List<RepositoryInfo> blackList;
	
	/**
	 * Base uris with no repository yet, because probes kept failing or the JCR lookup threw;
	 * retried on each black-check run and removed once a repository is obtained.
	 */
	private List<String> uriNotProcess;
	
	/**
	 * One client, capped at two connections in total, shared by both scheduler threads and every
	 * caller of the getters and healcheck.
	 */
	private CloseableHttpClient httpClient;
	
	private HealcheckConfig healcheckConfig;
	
	/**
	 * Round-robin cursor into keyOfWhiteList, shared by the three selection getters, so calls to
	 * any of them advance the same rotation.
	 */
	private AtomicInteger index;
	
	private ScheduledExecutorService scheduleWhiteCheck;
	
	private ScheduledExecutorService scheduleBlackCheck;
	
	private OneFMSActive oneFMSActive;
	

	/**
	 * Throws JCRException when getUris rejects the url or it yields no non-empty authority;
	 * timeoutConn is read as seconds and multiplied by 1000 for the connect, pool-lease and socket
	 * timeouts.
	 */
	public RepositoryManager(String url, HealcheckConfig cfg, OneFMSActive oneFMSActive) throws JCRException
	{
		uris = getUris(url);		
		if(uris == null || uris.length == 0) {
			throw new JCRException("url of repository is null or empty");
		}
		
		this.whiteList = new ConcurrentHashMap<>();
		this.keyOfWhiteList = new CopyOnWriteArrayList<>();
		this.blackList = new CopyOnWriteArrayList<>();
		this.uriNotProcess = new CopyOnWriteArrayList<>();		
		this.healcheckConfig = cfg;
		this.index = new AtomicInteger(0);
		this.oneFMSActive = oneFMSActive;
		
		int timeout = cfg.getTimeoutConn();	
		RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(timeout * 1000)
		        .setConnectionRequestTimeout(timeout * 1000)
		        .setSocketTimeout(timeout * 1000).build();
		
		this.httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();
	}
	
	/**
	 * Starts the demotion loop: intervalWhiteCheck seconds after each run ends, every white key
	 * from a snapshot is probed, retrying at once after each IOException, and after
	 * countBlackCheck consecutive failures the entry leaves whiteList and keyOfWhiteList and joins
	 * blackList. One answered probe ends checking of that key for the run, so with countBlackCheck
	 * 3 the sequence fail, fail, ok keeps it white.
	 */
	public void startWhiteCheck()
	{
		scheduleWhiteCheck = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			private AtomicLong sequence = new AtomicLong(0);
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				String tName = new StringBuilder("White-healcheck-").append(sequence.incrementAndGet()).toString();
				t.setName(tName);
				return t;
			}
		});
		
		scheduleWhiteCheck.scheduleWithFixedDelay(new Runnable() {			
			@Override
			public void run() {		
				
				if(keyOfWhiteList.isEmpty()) return;
				
				// Snapshot, so demotions inside the loop do not disturb the iteration.
				List<Integer> tmpWhiteKey = new ArrayList<>(keyOfWhiteList) ;				
				for (Integer key : tmpWhiteKey) {	
					
					RepositoryInfo rpInfo = whiteList.get(key);
					
					// Failure count for this key only, restarting at zero on every run.
					AtomicInteger cntFail = new AtomicInteger(0);	
					while(true) {
						try {
							HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));			
							CloseableHttpResponse response = httpClient.execute(httpGet);
							// Only reaching the server matters here; the status code read
							// afterwards is just logged.
							response.close();
							LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());
							break;
						}catch (IOException e) {
							LOGGER.error("Heal-check is fail, uri: " + rpInfo.uri.concat(healcheckConfig.getHealUri())+". Count/Max: "+cntFail.incrementAndGet()+"/"+healcheckConfig.getCountBlackCheck()+". Reason "+e);
							if(cntFail.get() == healcheckConfig.getCountBlackCheck()) {
								LOGGER.info("Healcheck is FAIL, Remove uri from WHITE-LIST and Add uri into BLACK-LIST, uri: " + rpInfo.uri);
								whiteList.remove(key);
								keyOfWhiteList.remove(key);
								blackList.add(rpInfo);
								break;
							}							
						}
					}			
				}								
			}
		}, healcheckConfig.getIntervalWhiteCheck(), healcheckConfig.getIntervalWhiteCheck(), TimeUnit.SECONDS );
	}
	
	/**
	 * intervalBlackCheck seconds after each run ends, every black entry is probed until it gets
	 * countWhiteCheck answered probes in a row within this run; the first IOException gives up on
	 * that entry until the next run, because the catch sits outside the loop. On reaching the
	 * count the entry is offered to onAddWhite and moved to the white list only if that returns
	 * normally. The pending uris are then retried on the same thread.
	 */
	public void startBlackCheck()
	{
		scheduleBlackCheck = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			private AtomicLong sequence = new AtomicLong(0);
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				String tName = new StringBuilder("Black-healcheck-").append(sequence.incrementAndGet()).toString();
				t.setName(tName);
				return t;
			}
		});
		
		scheduleBlackCheck.scheduleWithFixedDelay(new Runnable() {			
			@Override
			public void run() {				
				if(!blackList.isEmpty()) {
				
					List<RepositoryInfo> blackTmps = new ArrayList<>(blackList);
					for (RepositoryInfo rpInfo : blackTmps) {	
										
						AtomicInteger cntOK = new AtomicInteger(0);
						AtomicInteger cntFail = new AtomicInteger(0);		
						try {
							while(true) {
								HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));			
								CloseableHttpResponse response = httpClient.execute(httpGet);
								response.close();
								LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());
								
								// With countWhiteCheck 2, two answered probes in a row promote the
								// entry, while ok then IOException leaves it black.
								if(cntOK.incrementAndGet() == healcheckConfig.getCountWhiteCheck()) {
									
									try {
										oneFMSActive.onAddWhite(rpInfo);																	
										//add white
										blackList.remove(rpInfo);
										// Same key scheme as init, so a uri that was white before
										// comes back under its old key, appended at the end of
										// keyOfWhiteList.
										Integer key = rpInfo.uri.hashCode();
										whiteList.put(key, rpInfo);
										keyOfWhiteList.add(key);
										LOGGER.info("Healcheck is OK, Add uri from WHITE-LIST and Remove uri into BLACK-LIST, uri: " + rpInfo.uri);									
									} catch (JCRException | RepositoryException e) {
										LOGGER.error("FAIL to add uri {} into white-list, caused by {} ", rpInfo.uri.concat(ACCESS_REPO), e);								
									}
									break;
								}
							}
							
						} catch (IOException e) {
							LOGGER.debug("Heal-check is fail, uri: " + rpInfo.uri.concat(healcheckConfig.getHealUri())+". Count/Max: "+cntFail.incrementAndGet()+"/"+healcheckConfig.getCountBlackCheck()+". Reason "+e);
						}
					}
				}
				// Runs on every tick, even with an empty black list, so pending uris are retried
				// only while this scheduler runs.
				checkUriNotProcess();
			}
		}, healcheckConfig.getIntervalBlackCheck(), healcheckConfig.getIntervalBlackCheck(), TimeUnit.SECONDS );
	}
	
	/**
	 * Probes each configured uri, counting successes and failures separately without resetting
	 * either, and stops at whichever reaches its limit first; with countWhiteCheck 2 and
	 * countBlackCheck 3, ok, fail, ok accepts the uri. Acceptance fetches the repository and calls
	 * onAddWhite: success puts the entry in the white list, a callback failure puts it in the
	 * black list, and a lookup failure or reaching the failure limit leaves the uri pending. The
	 * getters throw until this or addUri has whitened a uri.
	 */
	public void init()
	{
		for (String uri : uris) {
			AtomicInteger cntOK = new AtomicInteger(0);
			AtomicInteger cntFail = new AtomicInteger(0);
			
			while(true) {
				try {
					HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));			
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());

					if(cntOK.incrementAndGet() == healcheckConfig.getCountWhiteCheck()) {
						
						try {
							
							// The repository lookup happens only after the probe threshold, so a
							// host that never answers is never passed to JcrUtils.
							Repository repo = JcrUtils.getRepository(uri.concat(ACCESS_REPO));
							RepositoryInfo newWhite = new RepositoryInfo(repo, uri);							
							try {
								oneFMSActive.onAddWhite(newWhite);
								
								// A uri already present replaces its map entry while its key is
								// appended to keyOfWhiteList again.
								Integer key = uri.hashCode();
								whiteList.put(key, newWhite);
								keyOfWhiteList.add(key);
								LOGGER.debug("Add uri into white-list, uri: " + uri);
								
							}catch (JCRException | RepositoryException e) {
								LOGGER.error("FAIL to add uri {} into white-list, caused by {} ", uri.concat(ACCESS_REPO), e);
								blackList.add(newWhite);
							}
							
						} catch (RepositoryException e) {
							LOGGER.error("Fail to get repository for uri: "+uri.concat(ACCESS_REPO) + " due to "+ e);
							uriNotProcess.add(uri);
						}
						break;
					}
					
				}catch (IOException e) {
					LOGGER.error("Heal-check is fail, uri: " + uri.concat(healcheckConfig.getHealUri())+". Count/Max: "+cntFail.incrementAndGet()+"/"+healcheckConfig.getCountBlackCheck()+". Reason "+e);
					if(cntFail.get() == healcheckConfig.getCountBlackCheck()) {
						uriNotProcess.add(uri);
						break;
					}							
				}
			}
			
		}		
	}
	
	/**
	 * Parses path with the constructor's rules and runs init's acceptance steps on each resulting
	 * uri at runtime, sharing the lists and cursor with the running schedulers.
	 */
	public void addUri(String path) throws JCRException
	{
		// This local array shadows the field, so added uris are not seen by
		// getAllWorkspaceManagerProxy.
		String[] uris = getUris(path);
		for (String uri : uris) {
			AtomicInteger cntOK = new AtomicInteger(0);
			AtomicInteger cntFail = new AtomicInteger(0);
			
			while(true) {
				try {
					HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));			
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());

					if(cntOK.incrementAndGet() == healcheckConfig.getCountWhiteCheck()) {
						
						try {
							
							Repository repo = JcrUtils.getRepository(uri.concat(ACCESS_REPO));
							RepositoryInfo newWhite = new RepositoryInfo(repo, uri);							
							try {
								oneFMSActive.onAddWhite(newWhite);
								
								Integer key = uri.hashCode();
								whiteList.put(key, newWhite);
								keyOfWhiteList.add(key);
								LOGGER.debug("Add uri into white-list, uri: " + uri);
								
							}catch (JCRException | RepositoryException e) {
								LOGGER.error("FAIL to add uri {} into white-list, caused by {} ", uri.concat(ACCESS_REPO), e);
								blackList.add(newWhite);
							}
							
						} catch (RepositoryException e) {
							LOGGER.error("Fail to get repository for uri: "+uri.concat(ACCESS_REPO) + " due to "+ e);
							uriNotProcess.add(uri);
						}
						break;
					}
					
				}catch (IOException e) {
					LOGGER.error("Heal-check is fail, uri: " + uri.concat(healcheckConfig.getHealUri())+". Count/Max: "+cntFail.incrementAndGet()+"/"+healcheckConfig.getCountBlackCheck()+". Reason "+e);
					if(cntFail.get() == healcheckConfig.getCountBlackCheck()) {
						uriNotProcess.add(uri);
						break;
					}							
				}
			}
			
		}		
	}
	
	/**
	 * Retries the pending uris with init's probe limits; a uri leaves the pending list once its
	 * repository is obtained, whichever list the callback outcome then puts it in. A lookup
	 * failure or reaching the failure limit keeps it pending for the next black-check run.
	 */
	private void checkUriNotProcess() {
		if(uriNotProcess.isEmpty()) return;
		
		List<String> urisNotyet = new ArrayList<String>(uriNotProcess);
		for (String uri : urisNotyet) {
			AtomicInteger cntOK = new AtomicInteger(0);
			AtomicInteger cntFail = new AtomicInteger(0);
			
			while(true) {
				try {
					
					HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));			
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());

					if(cntOK.incrementAndGet() == healcheckConfig.getCountWhiteCheck()) {
						
						try {
							Repository repo = JcrUtils.getRepository(uri.concat(ACCESS_REPO));
							RepositoryInfo newWhite = new RepositoryInfo(repo, uri);
							try {
								oneFMSActive.onAddWhite(newWhite);
								
								Integer key = uri.hashCode();
								whiteList.put(key, newWhite);
								keyOfWhiteList.add(key);
								LOGGER.debug("Add uri into white-list, uri: " + uri);
								
							}catch (JCRException | RepositoryException e) {
								LOGGER.error("FAIL to add uri {} into white-list, caused by {} ", uri.concat(ACCESS_REPO), e);
								blackList.add(newWhite);
							}
							// Removed only after a repository was obtained; the catch below breaks
							// without removing, so a failing lookup is retried next run.
							uriNotProcess.remove(uri);
							break;
							
						} catch (RepositoryException e) {
							LOGGER.error("Fail to get repository for uri: "+uri.concat(ACCESS_REPO) + " due to "+ e);
							break;
						}
					}
					
				}catch (IOException e) {
					LOGGER.debug("Heal-check is fail, uri: " + uri+". Count/Max: "+cntFail.incrementAndGet()+"/"+healcheckConfig.getCountBlackCheck()+". Reason "+e);
					if(cntFail.get() == healcheckConfig.getCountBlackCheck()) {
						break;
					}							
				}
			}
			
		}		
	}
	
	/**
	 * Walks the white keys round-robin and returns the repository of the first entry whose probe
	 * gets a response; a failed probe does not demote the entry, the loop just moves to the next
	 * key. JCRException is thrown only when keyOfWhiteList is empty, so while white entries exist
	 * but all fail their probes it keeps cycling.
	 */
	public Repository getRepository() throws JCRException 
	{		
		while(true) {
			if(keyOfWhiteList.isEmpty()) {
				throw new JCRException("No repository is avaiable");
			}
			try {
				// Read, advance and wrap are separate atomic steps, so concurrent callers may get
				// the same key. With three keys and index 2, key 2 is read, index becomes 3, which
				// is not below size 3, so it resets to 0.
				Integer key = keyOfWhiteList.get(index.get());
				
				if(index.incrementAndGet() >= keyOfWhiteList.size())
				{
					index.set(0);
				}
				
				RepositoryInfo rpInfo = whiteList.get(key);				
				// null once the white check has demoted the key after it was read
				if (rpInfo == null)
					continue;
				
				try {
					HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));			
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());	
					return rpInfo.repository;
				}catch (IOException e) {
					LOGGER.error("Fail to healcheck - uri {} caused by {}", rpInfo.uri, e);
				}																	
			}
			catch (IndexOutOfBoundsException e) {
				LOGGER.error("Fail to get RepositoryInfo at {} caused by {}", index, e);
				index.set(0);					
			}						
		}		
	}
	
	/**
	 * Same selection as getRepository, returning the whole entry so callers can use its prefix,
	 * counter and folder.
	 */
	public RepositoryInfo getRepositoryInfo() throws JCRException 
	{		
		while(true) {
			if(keyOfWhiteList.isEmpty()) {
				throw new JCRException("No repository is avaiable");
			}
			try {
				Integer key = keyOfWhiteList.get(index.get());
				
				if(index.incrementAndGet() >= keyOfWhiteList.size())
				{
					index.set(0);
				}
				
				RepositoryInfo rpInfo = whiteList.get(key);				
				// null once the white check has demoted the key after it was read
				if (rpInfo == null)
					continue;
				
				try {
					HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));			
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());	
					return rpInfo;
				}catch (IOException e) {
					LOGGER.error("Fail to healcheck - uri {} caused by {}", rpInfo.uri, e);
				}																	
			}
			catch (IndexOutOfBoundsException e) {
				LOGGER.error("Fail to get RepositoryInfo at {} caused by {}", index, e);
				index.set(0);					
			}						
		}		
	}
	
	/**
	 * Same selection again, returning only the key for later use with getWhiteRepositoryInfo and
	 * updateRepositoryInfo; if the entry is demoted in between, getWhiteRepositoryInfo returns
	 * null for it.
	 */
	public Integer getKeyWhiteRepositoryInfo() throws JCRException 
	{		
		while(true) {
			if(keyOfWhiteList.isEmpty()) {
				throw new JCRException("No repository is avaiable");
			}
			try {
				Integer key = keyOfWhiteList.get(index.get());
				
				if(index.incrementAndGet() >= keyOfWhiteList.size())
				{
					index.set(0);
				}
				
				RepositoryInfo rpInfo = whiteList.get(key);				
				// null once the white check has demoted the key after it was read
				if (rpInfo == null)
					continue;
				
				try {
					HttpGet httpGet = new HttpGet(rpInfo.uri.concat(healcheckConfig.getHealUri()));			
					CloseableHttpResponse response = httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(rpInfo.uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());	
					return key;
				}catch (IOException e) {
					LOGGER.error("Fail to healcheck - uri {} caused by {}", rpInfo.uri, e);
				}																	
			}
			catch (IndexOutOfBoundsException e) {
				LOGGER.error("Fail to get RepositoryInfo at {} caused by {}", index, e);
				index.set(0);					
			}						
		}		
	}	
	
	public RepositoryInfo getWhiteRepositoryInfo(Integer key)
	{
		return whiteList.get(key);
	}
	
	/**
	 * Replaces only while the key is still white, returning the previous entry, or null with no
	 * change when the key is gone.
	 */
	public RepositoryInfo updateRepositoryInfo(Integer key, RepositoryInfo repo)
	{
		return whiteList.replace(key, repo);
	}
	
	/**
	 * One probe with no retry and no list change; true means any HTTP response arrived, false
	 * means an IOException, which is logged.
	 */
	public boolean healcheck(String uri) throws JCRException 
	{
		try {
			HttpGet httpGet = new HttpGet(uri.concat(healcheckConfig.getHealUri()));			
			CloseableHttpResponse response = httpClient.execute(httpGet);
			response.close();
			LOGGER.debug(uri.concat(healcheckConfig.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());	
			return true;
		}catch (IOException e) {
			LOGGER.error("Fail to healcheck - uri {} caused by {}", uri, e);
			return false;
		}	
	}
	
	
	/**
	 * Standalone lookup with a default HealcheckConfig and its own client, returning the
	 * repository of the first uri, in url order, that answers one probe and whose JCR lookup
	 * succeeds. The client is closed in the finally block on every exit, and JCRException is
	 * thrown when no uri qualifies.
	 */
	public static Repository getRepository(String urls) throws JCRException {
		String[] _urls = getUris(urls);
		
		HealcheckConfig _healCfg = new HealcheckConfig();
		
		int timeout = _healCfg.getTimeoutConn();	
		RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(timeout * 1000)
		        .setConnectionRequestTimeout(timeout * 1000)
		        .setSocketTimeout(timeout * 1000).build();	
		CloseableHttpClient _httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();
		
		try {
			for (String uri : _urls) {
				try {
					HttpGet httpGet = new HttpGet(uri.concat(_healCfg.getHealUri()));			
					CloseableHttpResponse response = _httpClient.execute(httpGet);
					response.close();
					LOGGER.debug(uri.concat(_healCfg.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());

					return JcrUtils.getRepository(uri.concat(ACCESS_REPO));			
				
				}catch (IOException | RepositoryException e) {
					LOGGER.error("Heal-check is fail, uri: " + uri.concat(_healCfg.getHealUri()));									
				}
			}
		} finally {
			HttpClientUtils.closeQuietly(_httpClient);
		}
		
		throw new JCRException("No repository is avaiable");
	}	
	
	/**
	 * Like the static getRepository but collects every uri that passes one probe and the JCR
	 * lookup, in url order, throwing JCRException only when none does.
	 */
	public static List<Repository> getRepositories(String urls) throws JCRException {
		String[] _urls = getUris(urls);
		
		HealcheckConfig _healCfg = new HealcheckConfig();
		
		int timeout = _healCfg.getTimeoutConn();	
		RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(timeout * 1000)
		        .setConnectionRequestTimeout(timeout * 1000)
		        .setSocketTimeout(timeout * 1000).build();	
		CloseableHttpClient _httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();
		
		List<Repository> repositories = new ArrayList<>();
		for (String uri : _urls) {
			try {
				HttpGet httpGet = new HttpGet(uri.concat(_healCfg.getHealUri()));			
				CloseableHttpResponse response = _httpClient.execute(httpGet);
				response.close();
				LOGGER.debug(uri.concat(_healCfg.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());

				repositories.add(JcrUtils.getRepository(uri.concat(ACCESS_REPO)));			
				
			}catch (IOException | RepositoryException e) {
				LOGGER.error("Heal-check is fail, uri: " + uri.concat(_healCfg.getHealUri()));									
			}
		}
		HttpClientUtils.closeQuietly(_httpClient);
		
		if(repositories.isEmpty()) {
			throw new JCRException("No repository is avaiable");
		}		
		return repositories;
		
	}
	
	/**
	 * Builds one proxy per current white entry from whiteList's values, with no probe; the
	 * emptiness test reads keyOfWhiteList, which is updated separately from the map.
	 */
	public List<WorkspaceManagerProxy> getWhiteWorkspaceManagerProxy() throws JCRException  {	
		
		if(keyOfWhiteList == null || keyOfWhiteList.size() == 0) {
			throw new JCRException("No uri is avaiable");
		}
		
		List<WorkspaceManagerProxy> wsList = new ArrayList<WorkspaceManagerProxy>();		
		for (RepositoryInfo rpInfo : whiteList.values()) 
		{				
			wsList.add(new WorkspaceManagerProxy(rpInfo.uri.concat(WORKSPACE_WSDL)));			
		}
		
		return wsList;
	}
	
	/**
	 * Probes each uri once with a default config and returns proxies for those that answered,
	 * throwing JCRException when none did.
	 */
	public static List<WorkspaceManagerProxy> getWhiteWorkspaceManagerProxy(String urls) throws JCRException  {		
		
		String[] _urls = getUris(urls);
		
		HealcheckConfig _healCfg = new HealcheckConfig();
		
		int timeout = _healCfg.getTimeoutConn();
		RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(timeout * 1000)
		        .setConnectionRequestTimeout(timeout * 1000)
		        .setSocketTimeout(timeout * 1000).build();
		
		CloseableHttpClient _httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setMaxConnTotal(2).build();
		
		List<WorkspaceManagerProxy> wsList = new ArrayList<>();
		for (String uri : _urls) {
			try {
				HttpGet httpGet = new HttpGet(uri.concat(_healCfg.getHealUri()));			
				CloseableHttpResponse response = _httpClient.execute(httpGet);
				response.close();
				LOGGER.debug(uri.concat(_healCfg.getHealUri())+" response: "+ response.getStatusLine().getStatusCode());
			
				wsList.add(new WorkspaceManagerProxy(uri.concat(WORKSPACE_WSDL)));
				
			}catch (IOException e) {
				LOGGER.error("Heal-check is fail, uri: " + uri.concat(_healCfg.getHealUri()));									
			}
		}
		HttpClientUtils.closeQuietly(_httpClient);
		
		if(wsList.isEmpty()) {
			throw new JCRException("No WorkspaceManagerProxy is avaiable");
		}
		
		return wsList;
	}
	
	
	/**
	 * Builds proxies for every uri given to the constructor, healthy or not, without any network
	 * call.
	 */
	public WorkspaceManagerProxy[] getAllWorkspaceManagerProxy() throws JCRException  {
		if(uris == null || uris.length == 0) {
			throw new JCRException("No uri is avaiable");
		}
		WorkspaceManagerProxy[] wsList = new WorkspaceManagerProxy[uris.length];
		for (int i = 0; i < uris.length; i++) {
			wsList[i] = new WorkspaceManagerProxy(uris[i].concat(WORKSPACE_WSDL));
		}
		return wsList;
	}
	
	
	private static String[] getUris(String path) throws JCRException
	{
		if(path == null) throw new JCRException(JCRException.URL_INVALID, "Path is null");
		String[] schAndFile = path.split("://");
		String scheme = schAndFile[0];
		String[] authAndPath = schAndFile[1].split("/");
		// Without a context, with more than three path pieces, or with a third piece other than
		// "server", the url is rejected before any authority is read.
		if(authAndPath.length < 2 || authAndPath.length > 3 || (authAndPath.length == 3 && !authAndPath[2].equals("server"))) throw new JCRException(JCRException.URL_INVALID, " URL is invalid '"+ path + "', it must be [scheme://authority1,authority2/context] or [scheme://authority1,authority2/context/server]");
		String[] auths = authAndPath[0].split(",");
		String context = authAndPath[1];
		String[] uris = new String[auths.length];				
		
		for (int i = 0; i < auths.length; i++) {
			if(!auths[i].isEmpty())
			{
				uris[i] = scheme.concat("://").concat(auths[i]).concat("/").concat(context);
			}		
		}
		// An empty authority, as in "h1,,h2", is skipped.
		return Arrays.stream(uris).filter(uri -> uri != null).toArray(String[]::new);
	}
	
	/**
	 * Hands the black scheduler and then the white one to FMSUtils.awaitTerminationAfterShutdown
	 * before closing the shared client.
	 */
	public void shutdown()
	{
		FMSUtils.awaitTerminationAfterShutdown(scheduleBlackCheck);
		FMSUtils.awaitTerminationAfterShutdown(scheduleWhiteCheck);
		HttpClientUtils.closeQuietly(httpClient);
	}
	
	/**
	 * Replaces the callback used by every later promotion, including those made by already running
	 * schedulers.
	 */
	public void setOneFMSActive(OneFMSActive oneFMSActive) {
		this.oneFMSActive = oneFMSActive;
	}
	
	/**
	 * Non-static inner class, so each instance belongs to the manager that created it; holds one
	 * endpoint's repository plus per-endpoint state (folder name, file counter, node) that callers
	 * set after selection.
	 */
	public class RepositoryInfo{
		
		private Repository repository;
		
		private String uri;
		
		private String folderName;
		
		private AtomicLong counterFile;
		
		private String prefix;
		
		private Node nodeToUse;
		
		public RepositoryInfo(Repository repository, String uri) throws MalformedURLException {
			this.repository = repository;
			this.uri = uri;
			this.prefix = new URL(uri).getHost()+"_";
			this.counterFile = new AtomicLong();
		}		
		
		public String getPrefix() {
			return prefix;
		}	
		
		/**
		 * Logs the value at info level on every call.
		 */
		public long getCounterFile() {
			LOGGER.info("Counter file {}", counterFile.get());
			return counterFile.get();
		}
		
		public long incrementAndGetCounterFile() {			
			return counterFile.incrementAndGet();
		}
		
		/**
		 * Replaces the counter object itself, so increments are shared with any other holder of
		 * that AtomicLong; the long overload only sets the value of the current counter.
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
				
		public void setNodeToUse(Node nodeToUse) {
			this.nodeToUse = nodeToUse;
		}
		
		public Node getNodeToUse() {
			return nodeToUse;
		}
		
		public String getUri() {
			return uri;
		}

	
		/**
		 * Logs in to workspace wsName and returns the child named folderName under the root node,
		 * so folderName must be set first.
		 */
		public Node getNodeUse(SimpleCredentials credentials, String wsName) throws PathNotFoundException, LoginException, NoSuchWorkspaceException, RepositoryException {
			return repository.login(credentials, wsName).getRootNode().getNode(folderName);
		} 
	}
	
	/**
	 * Called before an endpoint enters the white list; if it throws any of its declared
	 * exceptions, the endpoint stays out and is left in or put into the black list.
	 */
	public interface OneFMSActive {
		
		public void onAddWhite(RepositoryInfo repositoryInfo) throws LoginException, JCRException, RepositoryException;
	}
}
