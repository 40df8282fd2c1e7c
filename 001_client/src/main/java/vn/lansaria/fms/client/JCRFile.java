/*
 * Mutable holder for one file's metadata and content stream, passed between the download and
 * upload tasks. JCRDowloadTask fills a new instance from a repository node. JCRUploadTask reads
 * filePath, stream and mimeType from its input and fills a separate instance as its result.
 */
package vn.lansaria.fms.client;

import java.io.InputStream;

public class JCRFile {

	private String uuid;

	private String mimeType;

	private String lastModified;

	private String lastModifiedBy;

	/**
	 * Its meaning depends on who set it: the parent path such as /docs after a download, the file
	 * name on an upload input, and uri/folder/file on an upload result.
	 */
	private String filePath;

	private String fileName;
	
	// Holding reference information to InputStream
	private transient InputStream stream;

	private String host;
	
	// folder in WS name
	private String folderName;

	private String folderPrefix;
	
	public JCRFile() {

	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * The stream is only held here; nothing in this class opens or closes it.
	 */
	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public String getFilePath() {
		return filePath;
	}

	public InputStream getStream() {
		return stream;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderPrefix() {
		return folderPrefix;
	}

	public void setFolderPrefix(String folderPrefix) {
		this.folderPrefix = folderPrefix;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
