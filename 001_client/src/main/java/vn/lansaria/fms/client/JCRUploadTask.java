/*
 * Stores one file's stream in the repository as a Callable. call repeats uploadJCR until it
 * succeeds or jcrManager.retryUpload is exceeded, retrying on any exception. uploadJCR takes a
 * folder node chosen by jcrManager.getNodeToUpload for the current thread name, adds an nt:file
 * with its resource child through addContent, and saves the session. It then copies the saved
 * content node's properties into jcrFileResponse.
 */
package vn.lansaria.fms.client;

import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.jcr.Binary;
import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCRUploadTask implements Callable<JCRFile> {

	static final Logger LOGGER = LoggerFactory.getLogger(JCRUploadTask.class);

	private JCRManager jcrManager;

	private JCRFile jcrFile;

	/**
	 * Created once per task and reused across retries, so a later attempt overwrites what an
	 * earlier one set.
	 */
	private JCRFile jcrFileResponse;

	public JCRUploadTask(JCRManager jcrManager, JCRFile jcrFile) {
		this.jcrManager = jcrManager;
		this.jcrFile = jcrFile;
		this.jcrFileResponse = new JCRFile();
	}

	@Override
	public JCRFile call() throws Exception {
		// Attempts total retryUpload + 1: with 0, the first failure already has retryCnt 1 > 0 and
		// is rethrown.
		int retryCnt = 0;
		while (true) {
			try {
				retryCnt++;
				return uploadJCR();
			} catch (Exception e) {
				LOGGER.error("Retry/max: {}/{}. Fail to upload file {} into folder {}, caused by ", retryCnt,
						jcrManager.retryUpload, jcrFile.getFilePath(), jcrFileResponse.getFolderName(), e);
				if (retryCnt > jcrManager.retryUpload)
					throw e;
			}
		}
	}

	public JCRFile uploadJCR() throws Exception {
		// The thread name needs at least three dash-separated parts. For "a-b-c-d" and filePath
		// x.pdf the node is named c_x.pdf, while "a-b" throws ArrayIndexOutOfBoundsException,
		// which call catches and retries.
		String tName = Thread.currentThread().getName();
		JCRManager.NodeUseInfo nodeUseInfo = jcrManager.getNodeToUpload(tName);
		Node folder = nodeUseInfo.getNode();
		jcrFileResponse.setFolderName(folder.getName());
		// prefix the file name with the third dash-separated part of the thread name
		String fileName = tName.split("-")[2].concat("_").concat(jcrFile.getFilePath());
		// init
		Node file = folder.addNode(fileName, "nt:file");
		// Begin up load to JCR
		Node content = addContent(file, jcrFile.getStream(), jcrFile.getMimeType());
		// On a name clash the pending changes are dropped and the file re-added under the
		// unprefixed name from getFilePath, with the content already read from the stream.
		try {
			// commit
			folder.getSession().save();
		} catch (ItemExistsException e) {
			LOGGER.warn("==> FAIL to save file [{}], caused by {}, refresh to load", fileName, e.getMessage());
			// The pending binary must be read before refresh(false), which discards the unsaved
			// changes under the folder, including the nodes just added.
			InputStream stream = content.getProperty("{http://www.jcp.org/jcr/1.0}data").getBinary().getStream();
			folder.refresh(false);
			// retry init
			file = folder.addNode(jcrFile.getFilePath(), "nt:file");
			// retry write again
			content = addContent(file, stream, jcrFile.getMimeType());
			// retry commit
			folder.getSession().save();
		}
		try {
			jcrFileResponse.setUuid(content.getProperty("{http://www.jcp.org/jcr/1.0}uuid").getString());
			jcrFileResponse.setMimeType(content.getProperty("{http://www.jcp.org/jcr/1.0}mimeType").getString());
			jcrFileResponse.setLastModified(content.getProperty("{http://www.jcp.org/jcr/1.0}lastModified").getString());
			jcrFileResponse
					.setLastModifiedBy(content.getProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy").getString());
			// The content node's path is /folder/file/content, so index 1 is the folder and index
			// 2 the file; with uri U, folder docs and file c_x.pdf, filePath becomes
			// U/docs/c_x.pdf.
			String path = content.getPath();
			String paths[] = content.getPath().split("/");
			jcrFileResponse.setFileName(paths[2]);
			jcrFileResponse.setFolderName(paths[1]);
			jcrFileResponse.setFilePath(nodeUseInfo.getUri().concat("/").concat(paths[1]).concat("/").concat(paths[2]));
			LOGGER.info("Upload is successful, uuid [{}] path [{}]", jcrFileResponse.getUuid(), path);
		} catch (RepositoryException e) {
			LOGGER.warn("==> FAIL to get content file [{}], caused by {}, sleep for sync and switch to another session",
					jcrFile.getFilePath(), e.getMessage());
			// refresh(true) keeps pending changes while pulling in saved state, before the same
			// properties are read again.
			folder.refresh(true);
			jcrFileResponse.setUuid(content.getProperty("{http://www.jcp.org/jcr/1.0}uuid").getString());
			jcrFileResponse.setMimeType(content.getProperty("{http://www.jcp.org/jcr/1.0}mimeType").getString());
			jcrFileResponse.setLastModified(content.getProperty("{http://www.jcp.org/jcr/1.0}lastModified").getString());
			jcrFileResponse
					.setLastModifiedBy(content.getProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy").getString());
			String path[] = content.getPath().split("/");
			jcrFileResponse.setFileName(path[2]);
			jcrFileResponse.setFolderName(path[1]);
			jcrFileResponse
					.setFilePath(nodeUseInfo.getUri().concat("/").concat(path[1]).concat("/").concat(path[2]));
			LOGGER.info("Upload is successful, uuid [{}] path [{}]", jcrFileResponse.getUuid(), path);
		}
		return jcrFileResponse;
	}

	private static Node addContent(Node file, InputStream stream, String mime) throws Exception {
		// nt:resource
		Node content = file.addNode("{http://www.jcp.org/jcr/1.0}content", "nt:resource");
		// Nothing is stored until the caller saves the session; until then the new nodes and
		// binary are only pending.
		Binary binary = file.getSession().getValueFactory().createBinary(stream);
		content.setProperty("{http://www.jcp.org/jcr/1.0}data", binary);
		content.setProperty("{http://www.jcp.org/jcr/1.0}mimeType", mime);
		return content;
	}

}
