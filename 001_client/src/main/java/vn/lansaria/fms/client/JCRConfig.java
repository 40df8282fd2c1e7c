/*
 * Holds the connection, folder and transfer settings for one repository client, plus the session
 * and per-folder limits it reads from JCRConfigSystem through getMaxSession and
 * getMaxFileInFolder. Besides the accessors, its only logic is equals and hashCode. Both compare
 * the ten fields kept here and those two inherited values, so two configs built separately with
 * the same twelve values count as one key.
 */
package vn.lansaria.fms.client;

import java.util.Objects;

/**
 * Plain holder for the settings of one JCRManager. host is the cluster url
 * scheme://host1,host2/context; the timeouts are in seconds. Equal settings give equal hash codes,
 * so they share one manager.
 */
public class JCRConfig extends JCRConfigSystem {
	private String host;
	private String userID;
	private String password;
	private String workSpaceName;
	private String folderPrefix;
	/**
	 * Upload and download each pair a timeout with a retry count, while timeoutSync has no retry.
	 * No setter rejects zero or negative values.
	 */
	private int timeoutUpload;
	private int retryUpload;
	private int timeoutDownload;
	private int retryDownload;
	private int timeoutSync;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getWorkSpaceName() {
		return workSpaceName;
	}

	public void setWorkSpaceName(String workSpaceName) {
		this.workSpaceName = workSpaceName;
	}

	public String getFolderPrefix() {
		return folderPrefix;
	}

	public void setFolderPrefix(String folderPrefix) {
		this.folderPrefix = folderPrefix;
	}

	public int getTimeoutUpload() {
		return timeoutUpload;
	}

	public void setTimeoutUpload(int timeoutUpload) {
		this.timeoutUpload = timeoutUpload;
	}

	public int getRetryUpload() {
		return retryUpload;
	}

	public void setRetryUpload(int retryUpload) {
		this.retryUpload = retryUpload;
	}

	public int getTimeoutDownload() {
		return timeoutDownload;
	}

	public void setTimeoutDownload(int timeoutDownload) {
		this.timeoutDownload = timeoutDownload;
	}

	public int getRetryDownload() {
		return retryDownload;
	}

	public void setRetryDownload(int retryDownload) {
		this.retryDownload = retryDownload;
	}

	public int getTimeoutSync() {
		return timeoutSync;
	}

	public void setTimeoutSync(int timeoutSync) {
		this.timeoutSync = timeoutSync;
	}

	/**
	 * Hashes the same twelve values that equals compares, which keeps the equals and hashCode
	 * contract. Every setter changes the hash, so a config must not be changed while it is kept as
	 * a hash key, or later lookups with it will miss.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(host, userID, password, workSpaceName, folderPrefix, getMaxSession(), getMaxFileInFolder(),
				timeoutUpload, retryUpload, timeoutDownload, retryDownload, timeoutSync);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses instanceof rather than a class check, so a subclass with the same values still
		// compares equal, and null returns false here. Example: two configs that match in every
		// value except timeoutSync, 30 against 60, are not equal and so give two separate
		// managers.
		if (!(obj instanceof JCRConfig))
			return false;
		JCRConfig other = (JCRConfig) obj;
		return Objects.equals(host, other.host) && Objects.equals(userID, other.userID)
				&& Objects.equals(password, other.password) && Objects.equals(workSpaceName, other.workSpaceName)
				&& Objects.equals(folderPrefix, other.folderPrefix) && getMaxSession() == other.getMaxSession()
				&& getMaxFileInFolder() == other.getMaxFileInFolder() && timeoutUpload == other.timeoutUpload
				&& retryUpload == other.retryUpload && timeoutDownload == other.timeoutDownload
				&& retryDownload == other.retryDownload && timeoutSync == other.timeoutSync;
	}
}
