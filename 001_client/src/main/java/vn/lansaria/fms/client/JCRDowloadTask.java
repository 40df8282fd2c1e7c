/*
 * Fetches one stored file by its node identifier, and is a Callable so an executor can run it.
 * call repeats downloadJCR until it succeeds or the limit in jcrManager.retryDownload is passed.
 * downloadJCR handles a failed lookup first with a session refresh, then with a pause and a fresh
 * session from jcrManager.getSession. The found node's properties and binary stream are then
 * copied into a new JCRFile.
 */
package vn.lansaria.fms.client;

import java.util.concurrent.Callable;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCRDowloadTask implements Callable<JCRFile> {
	static final Logger LOGGER = LoggerFactory.getLogger(JCRDowloadTask.class);
	private JCRManager jcrManager;
	private String uuid;

	public JCRDowloadTask(JCRManager jcrManager, String uuid) {
		this.jcrManager = jcrManager;
		this.uuid = uuid;
	}

	@Override
	public JCRFile call() throws Exception {
		// retryCnt is counted before each attempt, so the loop gives retryDownload + 1 attempts:
		// with 2, the third failure has retryCnt 3 > 2 and is rethrown.
		int retryCnt = 0;
		while (true) {
			try {
				retryCnt++;
				return downloadJCR();
			} catch (Exception e) {
				LOGGER.error("Retry/max: {}/{}. Fail to download file with uuid {}, caused by {}", retryCnt, jcrManager.retryDownload, uuid, e.getMessage());
				// An invalid identifier or a missing item is rethrown on its first failure;
				// String.valueOf turns a null message into "null", so contains is never called on
				// null.
				if (retryCnt > jcrManager.retryDownload || String.valueOf(e.getMessage()).contains("Invalid UUID:") || e instanceof ItemNotFoundException)
					throw e;// do not retry
			}
		}
	}

	public JCRFile downloadJCR() throws Exception {
		JCRFile file = new JCRFile();

		Session session = jcrManager.getSession();
		Node node;
		try {
			node = session.getNodeByIdentifier(uuid);
		} catch (ItemNotFoundException e) {
			LOGGER.warn("==> FAIL to get file with uuid {}, caused by {}, refresh to load", uuid, e.getMessage());
			session.refresh(true);
			try {
				node = session.getNodeByIdentifier(uuid);
			} catch (RepositoryException ex) {
				LOGGER.warn("==> FAIL to get file with uuid {}, caused by {}, sleep for sync and switch to another session",
						uuid, e.getMessage());
				// timeoutSync is multiplied by 1000 because Thread.sleep takes milliseconds, so it
				// is read as seconds.
				Thread.sleep(jcrManager.timeoutSync * 1000);// time to sync
				session = jcrManager.getSession();// switch to another session
				node = session.getNodeByIdentifier(uuid);
			}
		} catch (RepositoryException e) {
			if (String.valueOf(e.getMessage()).contains("Invalid UUID:")) {
				throw e;
			} else {
				LOGGER.warn("==> FAIL to get file with uuid {}, caused by {}, sleep for sync and switch to another session", uuid, e.getMessage());
				Thread.sleep(jcrManager.timeoutSync * 1000);// time to sync
				session = jcrManager.getSession();// switch to another session
				node = session.getNodeByIdentifier(uuid);
			}
		}

		file.setUuid(node.getProperty("{http://www.jcp.org/jcr/1.0}uuid").getString());
		file.setMimeType(node.getProperty("{http://www.jcp.org/jcr/1.0}mimeType").getString());
		file.setLastModified(node.getProperty("{http://www.jcp.org/jcr/1.0}lastModified").getString());
		file.setLastModifiedBy(node.getProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy").getString());
		file.setStream(node.getProperty("{http://www.jcp.org/jcr/1.0}data").getBinary().getStream());
		String path = node.getPath();
		// A path such as /docs/a.pdf splits into "", "docs" and "a.pdf", giving folder docs, name
		// a.pdf and filePath /docs.
		String[] paths = path.split("/");
		file.setFolderName(paths[1]);
		file.setFileName(paths[2]);
		file.setFilePath(path.substring(0, path.lastIndexOf("/")));
		return file;
	}

}
